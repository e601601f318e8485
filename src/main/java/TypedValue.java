/**
 * Pairs a byte tag with an argument array and gives it value equality: two values match when their
 * tags match and their arrays are both null or have equal elements pairwise. hashCode is folded
 * from the same parts.
 */
public final class TypedValue
{
  public byte tag;
  public Object[] args;
  
  public final boolean equals(Object obj)
  {
      if (!(obj instanceof TypedValue)) {
          return false;
      }
      final TypedValue other = (TypedValue)obj;
      if (this.tag != other.tag) {
          return false;
      }
      if (this.args == null && other.args == null) {
          return true;
      }
      if (this.args == null || other.args == null) {
          return false;
      }
      if (this.args.length != other.args.length) {
          return false;
      }
      for (int i = 0; i < this.args.length; ++i) {
          // A null element equals only a null element.
          if (this.args[i] == null ? other.args[i] != null : !this.args[i].equals(other.args[i])) {
              return false;
          }
      }
      return true;
  }
  
  public final int hashCode()
  {
      // Built from the same tag and elements as equals, so equal values hash alike
      int hash = this.tag;
      if (this.args != null) {
          for (int i = 0; i < this.args.length; ++i) {
              // Example: tag 2 with args {null} hashes to 31*2+0=62.
              hash = 31 * hash + (this.args[i] == null ? 0 : this.args[i].hashCode());
          }
      }
      return hash;
  }
  
  public TypedValue() {
  }
  
  /**
   * The array is stored as given, so later changes to it change equals and hashCode.
   */
  public TypedValue(final byte tag, final Object[] args) {
      this.tag = tag;
      this.args = args;
  }
}
