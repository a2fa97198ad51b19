/*
 * Drives the editor, Main, through its buttons and fields. Rules files written to a temporary
 * folder conjugate verbs into the grid, and games are saved, loaded, drawn as picture pages and
 * uploaded. The log view reads lines posted to GameFixture's server. Choosers are replaced by
 * GameFixture.choosing, so a click picks a set file without a dialog, and tests that start a
 * server return the editor to its grid afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The teacher's editor, driven as its buttons drive it, with the stand-in game server.
 */
public class EditorTest
{
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	Main main=GameFixture.editor();

	/**
	 * Six pronouns, one per line; every rules file lists them after its two flags and its accents.
	 */
	static final String PRONOUNS="je\ntu\nil\nnous\nvous\nils\n";

	/** A rules file: pronouns on, elision on, accents, the pronouns, then the rules. */
	File rules(String name, String elision, String rules) throws IOException
		{
		// The first line switches pronouns on, the second is the elision flag, then come the
		// accents "éè", the pronouns and the rules.
		File file=folder.newFile(name);
		Files.writeString(file.toPath(), "yes\n"+elision+"\néè\n"+PRONOUNS+rules);
		return file;
		}

	/**
	 * A rule is a head line and six forms. A head starting with "_" is a suffix that is swapped
	 * for each form, so "parler" loses "er" and gains "ons"; a head without it, such as "aller",
	 * has to be the whole verb.
	 */
	static final String ER="_er\ne\nes\ne\nons\nez\nent\n";
	static final String GER="_ger\nge\nges\nge\ngeons\ngez\ngent\n";
	static final String ALLER="aller\nvais\nvas\nva\nallons\nallez\nvont\n";

	void verbs(String... verbs)
		{
		// Rows past the given verbs are blanked, so verbs from an earlier step do not stay.
		for(int i=0;i<Main.maxRows;i++)
			main.verbText[i].setText(i<verbs.length ? verbs[i] : "");
		}

	String row(int i)
		{
		// Each cell is followed by "|", so the expected text names every column, empty ones
		// included.
		String s="";
		for(int j=0;j<Main.maxColumns;j++)
			s+=main.gridText[i][j].getText()+"|";
		return s;
		}

	@Test
	public void startShowsTheGridAndEveryControl()
		{
		// Opens the editor as its main does; the newest frame is the one main has just made.
		Main.main(new String[0]);
		Frame frame=Frame.getFrames()[Frame.getFrames().length-1];
		Main shown=(Main) ((JFrame) frame).getContentPane().getComponent(0);
		assertTrue(shown.gridText[Main.maxRows-1][Main.maxColumns-1].isShowing());
		assertTrue(shown.verbText[0].isShowing() && shown.pronounText[0].isShowing());
		for(String control : new String[] {"Clear Grid", "Make Image Files for Printing", "Landscape", "Typing Mode", "Disable pronouns", "Exit", "Start a game"})
			assertTrue(control, GameFixture.button(frame, control).isShowing());
		assertTrue(shown.maxRounds.isShowing() && shown.roundSize.isShowing() && shown.maxTime.isShowing() && shown.acrossSelector.isShowing());
		frame.dispose();
		}

	@Test
	public void clearGridEmptiesGridVerbsAndPronouns()
		{
		verbs("parler");
		main.gridText[3][4].setText("vous parlez");
		main.clearAll.doClick();
		assertEquals("", main.verbText[0].getText());
		assertEquals("", main.gridText[3][4].getText());
		assertEquals("", main.pronounText[0].getText());
		}

	@Test
	public void loadRulesFileShowsItsNameAndEnablesApply() throws IOException
		{
		File file=rules("verbs.bsr.txt", "yes", ER);
		// Disabled first, so that enabling it can only come from loading the file.
		main.ruleButton.setEnabled(false);
		main.fcr=GameFixture.choosing(file);
		main.ruleChange.doClick();
		// The name shown drops the folder and the ".bsr.txt" ending.
		assertEquals("verbs", main.rulesName.getText());
		assertEquals(file.getPath(), main.rulesFile);
		assertTrue(main.ruleButton.isEnabled());
		}

	@Test
	public void applyRulesConjugatesTheVerbs() throws IOException
		{
		main.rulesFile=rules("verbs.bsr.txt", "yes", ER+GER+ALLER).getPath();
		verbs("parler", "aimer", "manger", "aller");
		main.ruleButton.doClick();
		assertEquals("je parle|tu parles|il parle|nous parlons|vous parlez|ils parlent|", row(0));
		// Elision turns "je" before a vowel into "j'".
		assertEquals("j'aime|tu aimes|il aime|nous aimons|vous aimez|ils aiment|", row(1));
		assertEquals("je mange|tu manges|il mange|nous mangeons|vous mangez|ils mangent|", row(2));
		assertEquals("je vais|tu vas|il va|nous allons|vous allez|ils vont|", row(3));
		assertEquals("je", main.pronounText[0].getText());
		assertEquals("éè", main.accentsText.getText());
		// With pronouns disabled, the same rules fill the cells with the bare forms.
		main.disablePronouns.setSelected(true);
		main.ruleButton.doClick();
		assertEquals("parle|parles|parle|parlons|parlez|parlent|", row(0));
		assertEquals("aime|aimes|aime|aimons|aimez|aiment|", row(1));
		}

	@Test
	public void strongerRulesWinInAnyOrder() throws IOException
		{
		// the longer suffix first, the whole verb before the suffix that it also ends with
		main.rulesFile=rules("order.bsr.txt", "yes", GER+ALLER+ER).getPath();
		// If "_er" won for "manger", the forms would lose their "e", giving "nous mangons";
		// "_ger", the longer suffix, wins although it comes first in the file.
		verbs("manger", "aller", "installer");
		main.ruleButton.doClick();
		assertEquals("nous mangeons", main.gridText[0][3].getText());
		assertEquals("nous allons", main.gridText[1][3].getText());
		// a whole-verb rule needs the whole verb: "installer" only ends with "aller"
		assertEquals("nous installons", main.gridText[2][3].getText());
		}

	@Test
	public void elisionOnlyBeforeAVowelAndOnlyWhenAsked() throws IOException
		{
		main.rulesFile=rules("elision.bsr.txt", "yes", ER).getPath();
		verbs("habiter", "Aimer");
		main.ruleButton.doClick();
		// "habiter" keeps "je" whole, while "Aimer" elides although its vowel is upper case.
		assertEquals("je habite", main.gridText[0][0].getText());
		assertEquals("j'Aime", main.gridText[1][0].getText());
		assertEquals("tu Aimes", main.gridText[1][1].getText());
		// The same rule with the elision flag set to "no".
		main.rulesFile=rules("plain.bsr.txt", "no", ER).getPath();
		main.ruleButton.doClick();
		assertEquals("je Aime", main.gridText[1][0].getText());
		}

	@Test
	public void editRulesBlanksSavesAndReturns() throws IOException
		{
		main.rulesFile=rules("verbs.bsr.txt", "yes", ER+ALLER).getPath();
		// Rule editing hides the main panel and shows the Rules table in editPanel.
		main.ruleEditButton.doClick();
		assertTrue(main.editPanel.isVisible());
		assertFalse(main.allPanel.isVisible());
		Rules table=main.ruleStuff;
		// allWords holds the head without "_" and then the six forms, so "vont" is at index 6; in
		// the table, column 1 is the suffix check box, which moves the forms to columns 2 to 7.
		assertEquals("er", table.allWords[0][0]);
		assertEquals(Boolean.TRUE, table.suffixes[0]);
		assertEquals("vont", table.allWords[1][6]);
		// Reset blanks every rule in the table.
		table.resetButton.doClick();
		assertEquals("", table.allWords[0][0]);
		assertEquals("", table.allWords[1][0]);
		String[] rule={"ir", null, "is", "is", "it", "issons", "issez", "issent"};
		// Writes "ir" into table row 0 through its model, marks it as a suffix and puts its forms
		// in columns 2 to 7.
		for(int col=0;col<rule.length;col++)
			table.table.getModel().setValueAt(col==1 ? (Object) Boolean.TRUE : rule[col], 0, col);
		// The chooser gives the bare name "finir"; saving adds ".bsr.txt" and makes the saved file
		// the current rules file.
		main.fcr=GameFixture.choosing(new File(folder.getRoot(), "finir"));
		table.saveButton.doClick();
		File saved=new File(folder.getRoot(), "finir.bsr.txt");
		assertEquals(saved.getPath(), main.rulesFile);
		assertEquals("finir", main.rulesName.getText());
		// The saved file keeps the old flags, accents and pronouns, then holds only the one filled
		// rule, its head written with "_".
		assertEquals("yes\nyes\néè\n"+PRONOUNS+"_ir\nis\nis\nit\nissons\nissez\nissent\n", Files.readString(saved.toPath()));
		// Cancel goes back to the grid; the saved rules stay in use there.
		table.cancelButton.doClick();
		assertTrue(main.allPanel.isVisible());
		assertFalse(main.editPanel.isVisible());
		verbs("finir");
		main.ruleButton.doClick();
		assertEquals("nous finissons", main.gridText[0][3].getText());
		}

	/**
	 * Values that differ from the editor's defaults: typing mode, 5 rounds, rounds of 3, 7
	 * minutes, and no third boat, so saving and loading can be seen.
	 */
	void fillGame()
		{
		verbs("parler", "aimer");
		main.gridText[0][0].setText("je parle");
		main.gridText[1][5].setText("ils aiment");
		main.pronounText[5].setText("ils");
		main.accentsText.setText("éè");
		main.wonTextEntry.setText("Bravo !");
		main.typingMode.setSelected(true);
		main.maxRounds.setSelectedItem("5");
		main.roundSize.setSelectedItem("3");
		main.maxTime.setSelectedItem("7");
		main.boatSelector[2].setSelectedItem("No boat");
		}

	@Test
	public void saveFileAndLoadFileKeepTheWholeGame() throws IOException
		{
		fillGame();
		main.fc=GameFixture.choosing(new File(folder.getRoot(), "game"));
		main.saveButton.doClick();
		// The bare chooser name gets the game file extension.
		File saved=new File(folder.getRoot(), "game.rm1");
		assertTrue(saved.exists());
		// Every field is moved away from its saved value, so that loading has to put each one
		// back.
		main.clearAll.doClick();
		main.typingMode.setSelected(false);
		main.maxRounds.setSelectedItem("8");
		main.maxTime.setSelectedItem("5");
		main.roundSize.setSelectedItem("4");
		main.wonTextEntry.setText("");
		main.boatSelector[2].setSelectedItem("size 1");
		main.fc=GameFixture.choosing(saved);
		main.loadButton.doClick();
		assertEquals("parler", main.verbText[0].getText());
		assertEquals("je parle", main.gridText[0][0].getText());
		assertEquals("ils aiment", main.gridText[1][5].getText());
		assertEquals("ils", main.pronounText[5].getText());
		assertEquals("éè", main.accentsText.getText());
		assertEquals("Bravo !", main.wonTextEntry.getText());
		assertTrue(main.typingMode.isSelected());
		assertEquals("5", main.maxRounds.getSelectedItem());
		assertEquals("3", main.roundSize.getSelectedItem());
		assertEquals("7", main.maxTime.getSelectedItem());
		assertEquals("size 3", main.boatSelector[2].getSelectedItem());
		assertEquals("size 4", main.boatSelector[3].getSelectedItem());
		assertEquals("No boat", main.boatSelector[4].getSelectedItem());
		}

	@Test
	public void defaultsBringBackTheLastGameAndFolders() throws IOException
		{
		fillGame();
		main.fc=GameFixture.choosing(new File(folder.getRoot(), "game"));
		main.saveButton.doClick();
		// A new editor, started as a new run would be, gets back the last game saved and the
		// chooser's folder.
		Main next=new Main();
		next.init();
		next.start();
		assertEquals("parler", next.verbText[0].getText());
		assertEquals("ils aiment", next.gridText[1][5].getText());
		assertTrue(next.typingMode.isSelected());
		assertEquals(folder.getRoot(), next.fc.getCurrentDirectory());
		}

	@Test
	public void picturesArePagesOfCardsAndPrintDrawsTheLastPage() throws Exception
		{
		fillGame();
		main.fc=GameFixture.choosing(new File(folder.getRoot(), "cards.png"));
		// invokeAndWait runs the click on the event thread and returns only once the pictures have
		// been written.
		SwingUtilities.invokeAndWait(() -> main.pictureButton.doClick());
		// 56 cards, 6 across: 36 on a portrait page
		for(String page : new String[] {"cards_1.png", "cards_2.png", "cards_back_1.png", "cards_back_2.png"})
			assertTrue(page, new File(folder.getRoot(), page).exists());
		// Two portrait pages and their backs, and no third page.
		assertFalse(new File(folder.getRoot(), "cards_3.png").exists());
		main.landscapeButton.setSelected(true);
		main.fc=GameFixture.choosing(new File(folder.getRoot(), "wide"));
		SwingUtilities.invokeAndWait(() -> main.pictureButton.doClick());
		assertTrue(new File(folder.getRoot(), "wide_1.png").exists());
		// In landscape, one page holds every card.
		assertFalse(new File(folder.getRoot(), "wide_2.png").exists());
		// The picture starts all zero, which getRGB reports as opaque black, so any other pixel
		// shows that print drew the last page made.
		BufferedImage paper=new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		assertEquals(0, main.print(paper.createGraphics(), new PageFormat(), 0));
		boolean drawn=false;
		for(int x=0;x<600;x++)
			for(int y=0;y<800;y++)
				drawn|=paper.getRGB(x, y)!=0xFF000000;
		assertTrue(drawn);
		}

	@Test
	public void anUntrustedRunLeavesThePicturesOff()
		{
		// in a browser that does not trust the applet, which gets no file choosers
		Main applet=new Main()
			{
			// A null applet context counts as an untrusted run.
			public AppletContext getAppletContext()
				{
				return null;
				}
			};
		applet.init();
		applet.start();
		assertFalse(applet.trusted);
		applet.pictureButton.doClick();
		// Clicking there disables the button instead of opening a chooser.
		assertFalse(applet.pictureButton.isEnabled());
		}

	@Test
	public void startAGameUploadsItAndShowsItsNumber() throws InterruptedException
		{
		fillGame();
		main.wonTextEntry.setText("Bravo & merci = 100% +1");
		GameFixture.button(main, "Start a game").doClick();
		String number=main.info.getText();
		// The game number is four digits, and it is shown in info and in the launch field.
		assertTrue(number, Pattern.matches("\\d{4}", number));
		assertEquals(number, main.launchEntry.getText());
		assertTrue(main.serverPanel.isVisible());
		// Reads the game back through Game.getFromServer, the same path a client takes; game mode
		// 1 is typing mode.
		Game game=new Game();
		game.getFromServer(number, main.serverName);
		assertEquals(1, game.gameMode);
		assertEquals(5, game.maxRounds);
		assertEquals("parler", game.verbs[0]);
		assertEquals("ils aiment", game.answers[1][5]);
		assertEquals("Bravo & merci = 100% +1", game.wonText);
		GameFixture.returnToEditor(main);
		}

	@Test
	public void logViewShowsPlayersAndFilters() throws Exception
		{
		// An empty game, uploaded only to get a number and the log view.
		main.startServer();
		String number=main.info.getText();
		// Each line is "Id$Name:message"; the view numbers players by the order their Ids first
		// appear, so 5001 shows as (1).
		for(String line : new String[] {"5001$Anna:Start!", "5002$Ben:Start!", "5001$Anna:Right! nous parlons", "5002$Ben:Wrong! tu parle", "5002$Ben:Right! je mange"})
			GameFixture.post("sendlog.php", "data="+number+"&data1="+line);
		GameFixture.waitFor("the log", () -> main.logData.getText().contains("je mange"));
		assertEquals("(1) Anna:Start!\n(2) Ben:Start!\n(1) Anna:Right! nous parlons\n(2) Ben:Wrong! tu parle\n(2) Ben:Right! je mange\n", main.logData.getText());
		// each player is named once, after the presets
		assertEquals(7, main.filterBox.getItemCount());
		assertEquals("(1) Anna", main.filterBox.getItemAt(5));
		assertEquals("(2) Ben", main.filterBox.getItemAt(6));
		// A preset keeps the lines with that word, a player item keeps only that player's lines,
		// and the filter text narrows further, ignoring case, on top of the chosen item.
		main.filterBox.setSelectedItem("Right!");
		assertEquals("(1) Anna:Right! nous parlons\n(2) Ben:Right! je mange\n", main.logData.getText());
		main.filterBox.setSelectedItem("(2) Ben");
		assertEquals("(2) Ben:Start!\n(2) Ben:Wrong! tu parle\n(2) Ben:Right! je mange\n", main.logData.getText());
		main.filterText.setText("MANGE");
		main.filterText.postActionEvent();
		assertEquals("(2) Ben:Right! je mange\n", main.logData.getText());
		// a blank line is no entry
		GameFixture.post("sendlog.php", "data="+number+"&data1=");
		GameFixture.post("sendlog.php", "data="+number+"&data1=5003$Cleo:Right! il mange");
		// Cleo's Id is new, so she becomes player (3).
		GameFixture.waitFor("a new player", () -> main.logData.getText().contains("(3) Cleo:Right! il mange"));
		// a line that the server is still writing is read once it is whole, a "\r" before its end too
		StringBuilder log=GameFixture.server.texts.get("log:"+number);
		// Half a line is appended under the server's lock and the reader runs before the rest,
		// with "\r\n", arrives; the view shows the line once, whole and without the "\r".
		synchronized(GameFixture.server)
			{
			log.append("5001$Anna:Right! nous ma");
			}
		main.logReader.execute();
		synchronized(GameFixture.server)
			{
			log.append("ngeons\r\n");
			}
		GameFixture.post("sendlog.php", "data="+number+"&data1=5002$Ben:Right! vous mangez");
		GameFixture.waitFor("the last line", () -> main.logData.getText().contains("vous mangez"));
		assertEquals("(2) Ben:Right! je mange\n(3) Cleo:Right! il mange\n(1) Anna:Right! nous mangeons\n(2) Ben:Right! vous mangez\n", main.logData.getText());
		// another game's log, from its start
		GameFixture.post("sendlog.php", "data=9"+number+"&data1=5001$Anna:Right! tu manges");
		// changeFileName switches the view to another game's log, read from its start, in place of
		// the old lines.
		main.logReader.changeFileName("9"+number);
		assertEquals("(1) Anna:Right! tu manges\n", main.logData.getText());
		GameFixture.returnToEditor(main);
		}

	@Test
	public void viewResultsShowsAGamesLogAndReturnGoesBack() throws Exception
		{
		main.startServer();
		String number=main.info.getText();
		// A line is posted before returning, so the resumed view has something to show.
		GameFixture.post("sendlog.php", "data="+number+"&data1=5001$Anna:End! Bravo");
		GameFixture.returnToEditor(main);
		assertTrue(main.allPanel.isVisible());
		assertFalse(main.serverPanel.isVisible());
		// Returning to the grid drops the log reader.
		assertNull(main.logReader);
		// With info cleared, the number shown after resuming has to come from the launch field.
		main.info.setText("");
		main.launchEntry.setText(number);
		main.resumeButton.doClick();
		assertTrue(main.serverPanel.isVisible());
		assertFalse(main.allPanel.isVisible());
		assertEquals(number, main.info.getText());
		assertEquals("(1) Anna:End! Bravo\n", main.logData.getText());
		GameFixture.returnToEditor(main);
		}

	@Test
	public void openAClientShowsThatGameAndClosingItKeepsTheEditor() throws Exception
		{
		fillGame();
		JFrame editor=new JFrame();
		editor.add(main);
		editor.pack();
		editor.setVisible(true);
		main.startServer();
		String number=main.info.getText();
		// The client button opens a ColoursClient for the started game, named Teacher.
		main.clientButton.doClick();
		JFrame window=(JFrame) Frame.getFrames()[Frame.getFrames().length-1];
		assertEquals("Game "+number+" - Teacher", window.getTitle());
		ColoursClient client=(ColoursClient) window.getContentPane().getComponent(0);
		GameFixture.waitFor("the game", () -> client.loaded);
		assertEquals("parler", client.game.verbs[0]);
		assertEquals("ils aiment", client.game.answers[1][5]);
		// The editor's frame stays visible, so closing the client stops it without ending the
		// program.
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isDisplayable());
		assertFalse(client.running);
		assertTrue(editor.isVisible());
		GameFixture.returnToEditor(main);
		editor.dispose();
		}

	@Test
	public void exitEndsTheProgram()
		{
		// Allows every permission except exit, which becomes a SecurityException carrying the
		// status; the manager is removed in the finally block.
		System.setSecurityManager(new SecurityManager()
			{
			public void checkPermission(Permission permission)
				{
				}
			public void checkExit(int status)
				{
				throw new SecurityException("exit "+status);
				}
			});
		try
			{
			GameFixture.button(main, "Exit").doClick();
			fail("no exit");
			}
		catch(SecurityException e)
			{
			assertEquals("exit 0", e.getMessage());
			}
		finally
			{
			System.setSecurityManager(null);
			}
		// Exit clears isRunning before it ends the program.
		assertFalse(main.isRunning);
		}
}
