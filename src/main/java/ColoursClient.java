import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The player's window. It loads a game from the game server and shows its board: the verbs down
 * the left, the pronouns across the top and a cell for each answer.
 */
public class ColoursClient extends JApplet implements Runnable
{
	String gameNumber;
	String playerName;
	Game game=new Game();
	volatile boolean running=true;
	volatile boolean loaded=false;
	int left=130, top=34, cellw=120, cellh=36;	// where the board starts, and the size of a cell
	JLabel status=new JLabel("Loading the game...");
	JPanel board=new JPanel()
		{
		public void paintComponent(Graphics g)
			{
			super.paintComponent(g);
			paintBoard((Graphics2D) g);
			}
		};

	public void init()
		{
		status.setFont(new Font("Comic Sans MS",Font.PLAIN,18));
		board.setBackground(Color.white);
		board.setPreferredSize(new Dimension(left+Main.maxColumns*cellw+150, top+Main.maxRows*cellh+50));
		add(status, BorderLayout.NORTH);
		add(board, BorderLayout.CENTER);
		}
	// loading runs on the client's own thread, so that an editor that opened it stays responsive
	public void start()
		{
		new Thread(this).start();
		}
	public void stop()
		{
		running=false;
		}
	public void run()
		{
		game.getFromServer(gameNumber, Server.getName(this));
		loaded=true;
		status.setText("Game "+gameNumber+": "+playerName);
		board.repaint();
		}
	void paintBoard(Graphics2D g)
		{
		if(!loaded)
			return;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font("SansSerif",Font.BOLD,14));
		g.setColor(Color.black);
		for(int c=0;c<game.pronouns.length;c++)
			g.drawString(game.pronouns[c], left+c*cellw+8, top-10);
		for(int r=0;r<game.verbs.length;r++)
			{
			g.setColor(Color.black);
			g.drawString(game.verbs[r], 8, top+r*cellh+cellh/2+5);
			for(int c=0;c<game.pronouns.length;c++)
				{
				g.setColor(Color.gray);
				g.drawRect(left+c*cellw, top+r*cellh, cellw, cellh);
				}
			}
		}

	/**
	 * Starts a client from the command line: args[0] is the game number, args[1] the player's name
	 * ("Teacher" when it is missing, as the editor names its teacher).
	 */
	public static void main(String[] args)
		{
		final ColoursClient client=new ColoursClient();
		client.gameNumber=args[0];
		client.playerName=args.length>1 ? args[1] : "Teacher";
		client.init();
		client.start();
		final JFrame f=new JFrame("Game "+client.gameNumber+" - "+client.playerName);
		f.add(client);
		f.pack();
		f.setVisible(true);
		f.addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent windowEvent)
				{
				client.stop();
				f.dispose();
				// the program ends with its last window: an editor that opened this client stays
				for(Frame other : Frame.getFrames())
					if(other.isVisible())
						return;
				System.exit(0);
				}
			});
		}
}
