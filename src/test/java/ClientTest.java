/*
 * Drives ColoursClient windows as a player would, against games that the editor uploads to
 * GameFixture's server, and checks each client's board, pieces and status along with the log lines
 * the server collects. startGame fills and uploads a game, join opens a client through its main
 * and finds its frame by title, and playAlone starts a group of one; drop and type send the mouse
 * and Enter events a player makes. Every frame a test opens is kept in windows, so that close can
 * stop each client's loop and dispose it after the editor has been returned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * The player's window, started as its main starts it, playing games that the editor uploads to the
 * stand-in game server.
 */
public class ClientTest
{
	/**
	 * A fresh editor for each test instance; every game here is uploaded or read through it.
	 */
	Main main=GameFixture.editor();
	List<JFrame> windows=new ArrayList<>();

	/** Uploads the editor's game, every empty cell given a form of its own, and gives its number. */
	String startGame(String... boats)
		{
		// Every blank cell gets "f" plus its row and column digits, so row 4, column 5 holds "f45"
		// and a test can type the form of any cell it knows; cells a test has already set, such as
		// "vous êtes", are kept.
		for(int r=0;r<Main.maxRows;r++)
			for(int c=0;c<Main.maxColumns;c++)
				if(main.gridText[r][c].getText().isEmpty())
					main.gridText[r][c].setText("f"+r+c);
		// Two characters, so the client builds two accent buttons.
		main.accentsText.setText("éç");
		// boats[i] picks the item of the i-th boat selector; selectors past the given ones keep
		// the editor's choices.
		for(int i=0;i<boats.length;i++)
			main.boatSelector[i].setSelectedItem(boats[i]);
		// startServer uploads the game and shows its number in info, which is what this returns.
		main.startServer();
		return main.info.getText();
		}

	ColoursClient join(String number, String name) throws InterruptedException
		{
		// The client starts exactly as from the command line, and its frame is then found among
		// all frames by the title that main gives it.
		ColoursClient.main(new String[] {number, name});
		for(Frame frame : Frame.getFrames())
			if(frame.getTitle().equals("Game "+number+" - "+name))
				windows.add((JFrame) frame);
		// main adds the client as the frame's first content component.
		ColoursClient client=(ColoursClient) windows.get(windows.size()-1).getContentPane().getComponent(0);
		// Waits until the client has its Connect and that Connect reports a positive status, so
		// the player holds a seat in the lobby.
		GameFixture.waitFor(name+" in the lobby", () -> client.connect!=null && client.connect.getStatusC()>0);
		return client;
		}

	ColoursClient playAlone(String number) throws InterruptedException
		{
		// One player pressing Start now begins at once, as the only human seat.
		ColoursClient client=join(number, "Anna");
		client.startNowButton.doClick();
		GameFixture.waitFor("the start", () -> client.started);
		return client;
		}

	@After
	public void close() throws InterruptedException
		{
		// The editor goes back first; then each client's loop is stopped by clearing running and
		// its window is disposed, so no client thread outlives the test.
		GameFixture.returnToEditor(main);
		for(JFrame window : windows)
			{
			((ColoursClient) window.getContentPane().getComponent(0)).running=false;
			window.dispose();
			}
		}

	String log(String number)
		{
		// The server's "log:number" text; the "" + turns a log that does not exist yet into "null"
		// instead of throwing.
		return ""+GameFixture.server.texts.get("log:"+number);
		}

	void drop(ColoursClient client, Space piece, int row, int column)
		{
		// Presses at the piece's image position plus 46,35, inside the disc that newRound paints
		// at 41 to 69 across and 31 to 59 down, then releases on the cell's centre.
		client.board.dispatchEvent(new MouseEvent(client.board, MouseEvent.MOUSE_PRESSED, 0, 0, piece.getX()+46, piece.getY()+35, 1, false));
		client.board.dispatchEvent(new MouseEvent(client.board, MouseEvent.MOUSE_RELEASED, 0, 0, client.centreX(column), client.centreY(row), 1, false));
		}

	void type(ColoursClient client, String form)
		{
		// postActionEvent fires the field's listeners as Enter would, so answer runs to its end
		// before the next assertion.
		client.answerField.setText(form);
		client.answerField.postActionEvent();
		}

	@Test
	public void aPlayerJoinsStartsNowAndTheEditorSeesTheStart() throws InterruptedException
		{
		String number=startGame();
		ColoursClient zoe=join(number, "Zoé");
		assertFalse(zoe.started);
		assertEquals(1, zoe.connect.getPlayers());
		// With one player, Start now lets the group begin; Zoé's name is then the only one, and
		// the first round lays out roundSize pieces.
		zoe.startNowButton.doClick();
		GameFixture.waitFor("the start", () -> zoe.started);
		assertEquals(1, zoe.humans);
		assertEquals("Zoé", zoe.names.get(0));
		assertEquals(zoe.game.roundSize, zoe.pieces.size());
		assertFalse(zoe.startNowButton.isVisible());
		// a button for each character that the teacher chose types it
		assertEquals(2, zoe.accentsPanel.getComponentCount());
		((JButton) zoe.accentsPanel.getComponent(1)).doClick();
		assertEquals("ç", zoe.answerField.getText());
		GameFixture.waitFor("the editor's log", () -> main.logData.getText().equals("(1) Zoé:Start!\n"));
		assertEquals("(1) Zoé", main.filterBox.getItemAt(5));
		}

	@Test
	public void rightAnswersShootForTheGroupAndWrongOnesSendThePieceHome() throws InterruptedException
		{
		// A form with an accent and a space, to check that typed forms are trimmed and compared
		// without regard to case.
		main.gridText[2][3].setText("vous êtes");
		String number=startGame();
		ColoursClient zoe=join(number, "Zoé");
		ColoursClient ben=join(number, "Ben");
		// the two wait longer than a group of two used to last before it broke up
		Thread.sleep(7000);
		// "-1" marks an empty seat in the lobby text, so none may appear while both players are
		// still there.
		String lobby=""+GameFixture.server.texts.get("lobby:"+number);
		assertFalse(lobby, lobby.contains("-1"));
		ben.startNowButton.doClick();
		GameFixture.waitFor("both starts", () -> zoe.started && ben.started);
		assertEquals(2, zoe.humans);
		assertEquals(2, ben.names.size());
		assertEquals("Zoé", ben.names.get(zoe.connect.getNumber()));
		Space first=zoe.pieces.get(0);
		drop(zoe, first, 2, 3);
		assertEquals(first, zoe.waiting);
		type(zoe, " VOUS ÊTES ");
		assertEquals(1, first.status);
		// The target is the cell's centre less half the image's size, so adding half the width and
		// height gives back centreX and centreY.
		assertEquals(zoe.centreX(3), first.xtarg+first.imageP[0].getWidth()/2);
		assertEquals(zoe.centreY(2), first.ytarg+first.imageP[0].getHeight()/2);
		int seat=zoe.connect.getNumber();
		assertEquals(seat, zoe.shotBy[2][3]);
		assertTrue(zoe.status.getText().startsWith("Right! vous êtes"));
		// The shot reaches Ben's board through the group's "S seat row column" line.
		GameFixture.waitFor("the shot on the other board", () -> ben.shotBy[2][3]==seat);
		// a shot cell takes no piece
		Space second=zoe.pieces.get(1);
		// The second drop lands on a cell that is already shot, so mouseReleased sends the piece
		// home and nothing waits.
		drop(zoe, second, 2, 3);
		assertNull(zoe.waiting);
		drop(zoe, second, 4, 5);
		// "f44" is the form of row 4, column 4, not of the waiting cell at 4,5; the answer is
		// wrong, so the piece goes home and the cell stays unshot.
		type(zoe, "f44");
		assertEquals(0, second.status);
		assertEquals(second.xhome, second.xtarg);
		assertEquals(second.yhome, second.ytarg);
		assertEquals(-1, zoe.shotBy[4][5]);
		// an empty answer leaves the piece waiting
		drop(zoe, second, 4, 5);
		// A blank text trims to nothing, and answer returns before it clears waiting or logs
		// anything.
		type(zoe, "  ");
		assertEquals(second, zoe.waiting);
		GameFixture.waitFor("the log", () -> log(number).contains("Wrong!"));
		String zoesLines="";
		// Keeps only Zoé's lines, found by her Connect Id prefix, and strips the Id so the
		// expected text does not depend on it.
		for(String line : log(number).split("\n"))
			if(line.startsWith(zoe.connect.Id+"$"))
				zoesLines+=line.substring(zoe.connect.Id.length())+"\n";
		assertEquals("$Zoé:Start!\n$Zoé:Right! vous êtes\n$Zoé:Wrong! f44\n", zoesLines);
		GameFixture.waitFor("the editor's log", () -> main.logData.getText().contains(") Zoé:Right! vous êtes\n"));
		}

	@Test
	public void theGameEndsWonWhenTheFleetIsSunkAndLostWhenTimeRunsOut() throws InterruptedException
		{
		// A text with &, =, % and + checks that it survives the upload and the log's encoding
		// unchanged.
		main.wonTextEntry.setText("Bravo & merci = 100% +1");
		// Only the first boat is kept, of size 1, so a single hit sinks the whole fleet.
		String number=startGame("size 1", "No boat", "No boat", "No boat", "No boat");
		ColoursClient anna=playAlone(number);
		for(int r=0;r<anna.rows;r++)
			for(int c=0;c<anna.columns;c++)
				if(anna.boat[r][c])
					{
					drop(anna, anna.pieces.get(0), r, c);
					type(anna, "f"+r+c);
					}
		assertTrue(anna.ended);
		assertEquals("Bravo & merci = 100% +1", anna.status.getText());
		GameFixture.waitFor("the end in the log", () -> log(number).endsWith("Anna:End! Bravo & merci = 100% +1\n"));
		// a finished game takes no more answers
		drop(anna, anna.pieces.get(1), 7, 5);
		assertNull(anna.waiting);
		GameFixture.returnToEditor(main);
		String late=startGame();
		ColoursClient slow=playAlone(late);
		// Moving startTime back by maxTime minutes means the next step sees the time as run out
		// and calls end(false).
		slow.startTime-=(long) (slow.game.maxTime*60000);
		GameFixture.waitFor("the end of the time", () -> slow.ended);
		assertEquals("Sorry, you lost.", slow.endText);
		GameFixture.waitFor("the end in the log", () -> log(late).endsWith("Anna:End! Sorry, you lost.\n"));
		}

	@Test
	public void typingModeShootsTheCellOfATypedFormUntilTheRoundsRunOut() throws InterruptedException
		{
		// Typing mode with two rounds; with two pieces to a round, the game holds four pieces in
		// all.
		main.typingMode.setSelected(true);
		main.maxRounds.setSelectedItem("2");
		String number=startGame("size 1", "No boat", "No boat", "No boat", "No boat");
		ColoursClient anna=playAlone(number);
		assertEquals(2, anna.pieces.size());
		// In typing mode mousePressed ignores the board, so dropping places nothing.
		drop(anna, anna.pieces.get(0), 0, 0);
		assertNull(anna.waiting);
		// "f99" matches no unshot cell, so the answer is wrong and the first piece stays at home.
		type(anna, "f99");
		assertEquals(0, anna.pieces.get(0).status);
		int shots=0;
		// Four upper-case forms of cells without a boat, which also checks the case-blind match;
		// each shot takes the next home piece, the second one empties round 1 so two more pieces
		// appear, and the fourth uses up the last round, so the game is lost.
		for(int r=0;r<anna.rows && shots<4;r++)
			for(int c=0;c<anna.columns && shots<4;c++)
				if(!anna.boat[r][c])
					{
					Space next=anna.pieces.get(shots);
					type(anna, "F"+r+c);
					assertEquals(1, next.status);
					assertEquals(anna.centreX(c), next.xtarg+next.imageP[0].getWidth()/2);
					// Anna, alone, holds seat 0.
					assertEquals(0, anna.shotBy[r][c]);
					shots++;
					assertEquals(shots<2 ? 2 : 4, anna.pieces.size());
					}
		assertTrue(anna.ended);
		assertEquals("Sorry, you lost.", anna.status.getText());
		GameFixture.waitFor("the end in the log", () -> log(number).endsWith("Anna:End! Sorry, you lost.\n"));
		assertTrue(log(number).contains("Anna:Wrong! f99\n"));
		}

	@Test
	public void theFleetLiesInsideTheGridInRowsOrColumnsWithoutOverlaps() throws InterruptedException
		{
		String number=startGame();
		ColoursClient anna=playAlone(number);
		// more fleets, each sent once the last has gone
		for(int i=0;i<10;i++)
			{
			GameFixture.waitFor("the send queue", () -> !anna.connect.sendqueue.queueing());
			anna.sendInitial();
			}
		GameFixture.waitFor("the send queue", () -> !anna.connect.sendqueue.queueing());
		int fleets=0;
		for(String line : GameFixture.server.texts.get("channel:"+anna.connect.partner).toString().split("\n"))
			if(line.startsWith("F "))
				{
				String[] words=line.split(" ");
				// The second word counts the human seats: one for a lone player.
				assertEquals("1", words[1]);
				boolean[] taken=new boolean[anna.rows*anna.columns];
				int word=2;
				for(int length : anna.game.boatTypes)
					{
					int first=Integer.parseInt(words[word]);
					// The gap between a boat's first two cells: 1 along a row, columns down a
					// column; a size-1 boat counts as a step of 1.
					int step=length>1 ? Integer.parseInt(words[word+1])-first : 1;
					assertTrue(line, step==1 || step==anna.columns);
					for(int i=0;i<length;i++)
						{
						int cell=Integer.parseInt(words[word+i]);
						assertEquals(line, first+i*step, cell);
						// A boat along a row must stay in the row of its first cell; with 6
						// columns, cells 4, 5 and 6 would wrap onto the next row and fail here.
						assertTrue(line, cell<taken.length && (step>1 || cell/anna.columns==first/anna.columns));
						assertFalse(line, taken[cell]);
						taken[cell]=true;
						}
					word+=length;
					}
				// Every word after the count belongs to a boat, so the line holds no extra cells.
				assertEquals(line, words.length, word);
				fleets++;
				}
		assertEquals(11, fleets);
		int cells=0;
		for(boolean[] row : anna.boat)
			for(boolean cell : row)
				cells+=cell ? 1 : 0;
		// Each sendInitial also reads its own fleet, so Anna's board holds the last one: boats of
		// 2, 2, 3, 3 and 4 cells.
		assertEquals(2+2+3+3+4, cells);
		}

	@Test
	public void aSendWaitingInTheLastSlotGoesOutOnceItsServerAnswers() throws Exception
		{
		// A Connect with no Sendable, used only for its server name, convert and the queue.
		Connect connect=new Connect(new JApplet(), "7001", null);
		MyQueue queue=new MyQueue(connect);
		int port;
		// Opening and closing a socket on port 0 gives a port that is free at that moment, where
		// nothing listens yet.
		try(ServerSocket free=new ServerSocket(0))
			{
			port=free.getLocalPort();
			}
		for(int i=1;i<=8;i++)
			queue.addToQueue(i<8 ? connect.serverName : "http://localhost:"+port+"/", "sendlog.php", connect.convert("7001", "5001$Anna:line "+i));
		// seven go out; the eighth finds no server yet, and a ninth comes
		queue.processQueueH();
		queue.addToQueue(connect.serverName, "sendlog.php", connect.convert("7001", "5001$Anna:line 9"));
		GameServer later=GameServer.start(port);
		queue.processQueueH();
		later.http.stop(0);
		assertEquals("5001$Anna:line 8\n", ""+later.texts.get("log:7001"));
		assertTrue(log("7001").endsWith("line 7\n5001$Anna:line 9\n"));
		}

	@Test
	public void closingAWaitingPlayerLeavesTheGroup() throws InterruptedException
		{
		// A visible frame keeps windowClosing from calling System.exit, which would end the test
		// run.
		JFrame editor=new JFrame();
		editor.setVisible(true);	// another window of the program stays open
		String number=startGame();
		ColoursClient anna=join(number, "Anna");
		JFrame window=windows.get(0);
		// Closing calls the client's stop, which quits through the send queue and waits up to two
		// seconds for it to empty.
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isDisplayable());
		// After the quit, the lobby text holds Anna's Id in the first slot and -1 in the other
		// three.
		assertEquals(anna.connect.Id+"\n-1\n-1\n-1\n", GameFixture.server.texts.get("lobby:"+number).toString());
		editor.dispose();
		}
}
