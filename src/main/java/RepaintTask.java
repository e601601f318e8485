import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

//-----------------------------------------------------------------------------
// Name - RepaintTask
// Desc - A TimerTask that takes care of calling repaint on the game canvas.
//-----------------------------------------------------------------------------
final class RepaintTask extends TimerTask
{
	private Canvas m_canvas;

	public final void run() 
	{
        // The Clock argument is not kept, so only the canvas is needed here.
        m_canvas.repaint();
    }

	public RepaintTask(Clock clock, Canvas c) 
	{
		m_canvas = c;
	}
}
