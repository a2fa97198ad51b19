/*
 * Checks the small programs r and Test by what they print: an instance initializer sends standard
 * output into a fresh buffer for each test, and restore puts the console back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;

/**
 * The two small programs beside the game: r and Test (whose name hides JUnit's Test here).
 */
public class OthersTest
{
	PrintStream console=System.out;
	ByteArrayOutputStream printed=new ByteArrayOutputStream();
	{
	System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restore()
		{
		System.setOut(console);
		}

	@org.junit.Test
	public void rPrintsFiveNumbersBelow33()
		{
		r.main(new String[0]);
		// Trimming drops the final line break, so the split yields one entry per printed line.
		String[] lines=printed.toString().trim().split("\n");
		assertEquals(5, lines.length);
		for(String line : lines)
			{
			double number=Double.parseDouble(line);
			assertTrue(line, number>=0 && number<33);
			}
		}

	@org.junit.Test
	public void testPrintsPressedForAKeyPress() throws Exception
		{
		Test.main(new String[0]);
		// The last frame in the list is taken to be the window that Test.main opened.
		Frame frame=Frame.getFrames()[Frame.getFrames().length-1];
		// Robot key events reach only the active window, so the key is not pressed before then.
		GameFixture.waitFor("the window", () -> frame.isActive());
		Robot keyboard=new Robot();
		keyboard.setAutoDelay(50);
		keyboard.keyPress(KeyEvent.VK_A);
		keyboard.keyRelease(KeyEvent.VK_A);
		GameFixture.waitFor("a key press", () -> printed.toString().contains("pressed"));
		frame.dispose();
		}
}
