import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a file name, a JPG quality and a format, then writes the image through FileConnection.
 */
public final class SaveImageForm extends Form implements CommandListener {

	private Displayable previousScreen; //  Ссылка на предыдущий экран (которому нужно возвратиться)
	private TextField nameField; //  Поле для ввода имени файла
	private TextField qualityField; //  Поле для ввода качества (только для jpg)
	private ChoiceGroup formatChoice; //  Выбор формата файла
	private String filePath = "c:/other/PMKR3D_"; // По умолчанию путь такой (если не указан др)
	private Image image; // Изображение для сохранения
	private Command backCommand = new Command("Назад", Command.BACK, 2); // Кнопка возврата
	private Command okCommand = new Command("Ok", Command.OK, 1); // Кнопка подтверждения
	private int quality; // Качество JPG (только)
	private MainMIDlet midlet; // Ссылка на мидлет

	public SaveImageForm(MainMIDlet gameMidlet, Displayable prevScreen,
			Image image) {
		
		super("Сохранить изображение как:"); // В Заголовок выносится

		previousScreen = prevScreen;
		midlet = gameMidlet;
		this.image = image;
		// Составление окон
		nameField = new TextField("Имя", filePath + generateFileName(), 512,
				TextField.ANY);
		// The field holds at most 2 digits, so the quality stays within 0..99.
		qualityField = new TextField("Качество (JPG)", "85", 2, TextField.NUMERIC);

		formatChoice = new ChoiceGroup("Тип", Choice.EXCLUSIVE);
		formatChoice.append("*.jpg", null);
		formatChoice.append("*.bmp", null);

		append(nameField);
		append(qualityField);
		append(formatChoice);
		append(image);

		addCommand(backCommand);
		addCommand(okCommand);
		setCommandListener(this);
	}

	// Обработка событий
	public final void commandAction(Command cmd, Displayable displayable) {
		if (cmd == backCommand) {
			midlet.getDisplay().setCurrent(previousScreen);
		}

		if (cmd == okCommand) {
			filePath = nameField.getString();
			// An empty or non-numeric field makes parseInt throw here, before any file is opened.
			try {
				quality = Integer.parseInt(qualityField.getString());
			} catch (NumberFormatException e) {
				// Only a JPG needs the quality; for it the form stays, its title telling why.
				if (formatChoice.getSelectedIndex() == 0) {
					setTitle("Не сохранено: " + qualityField.getLabel());
					return;
				}
			}

			switch (formatChoice.getSelectedIndex()) {
			case 0:
				filePath = new StringBuffer("file:///").append(filePath).toString();
				break;
			case 1:
				filePath = new StringBuffer("file:///").append(filePath).toString();
				break;
			}


			switch (formatChoice.getSelectedIndex()) {
			case 0:
				FileConnection fcon = null;
				OutputStream jpOS = null;

				try {
					fcon = (FileConnection) Connector
							.open(new StringBuffer(filePath).append(".jpg").toString());
					// If create throws, the exception is caught below and nothing is written.
					fcon.create();
					jpOS = fcon.openDataOutputStream();
					new JpegEncoder(image, quality, jpOS); // Запись изображения в поток в формате JPG
					jpOS.flush();
					jpOS.close();
					fcon.close();
					System.gc();
					// This break leaves the switch, so the bmp case does not also run.
					break;
				} catch (Exception e) {
					e.printStackTrace();
					// Nothing was saved: close what is open, the form stays with the error as its title.
					setTitle("Не сохранено: " + e);
					try {
						if (jpOS != null)
							jpOS.close();
						if (fcon != null)
							fcon.close();
					} catch (Exception closing) {
					}
					return;
				}

			case 1:
				try {
					BmpWriter imgSaver = new BmpWriter();
					imgSaver.saveImage(image, new StringBuffer(filePath).append(".bmp")
							.toString());
				} catch (Exception e) {
					e.printStackTrace();
					setTitle("Не сохранено: " + e);
					return;
				}
			}

			// Returns to the previous screen once the image is saved.
			midlet.getDisplay().setCurrent(previousScreen);
		}
	}


	/**
	 * Builds eight characters of 0-9 and a-z, valid in any file URL. The unsigned shift keeps the
	 * remainder non-negative.
	 */
	private static String generateFileName() {
		Random rand = new Random();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			result.append(Integer.toString((rand.nextInt() >>> 1) % 36, 36));
		}
		return result.toString();
	}
}
