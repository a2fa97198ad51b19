/*
 * Builds a Swing applet, also runnable in its own frame, for editing a grid of verbs and their
 * forms. The grid can be saved, loaded, filled from a rules file and posted to a game server,
 * whose log is then shown. init and start build the GUI once, and initGui works out whether local
 * files may be used, disabling every file button when they may not. Screen contents pass through
 * getData and putData as a PassData; sendData writes them in one fixed order, either as numbered
 * form fields for the server or one value per line for files and the defaults file, and
 * getData(BufferedReader) reads those lines back. startServer posts the grid and swaps the editor
 * for a log panel polled by a NewLogReader, while makePicture renders the grid as card images onto
 * PNG pages on a background thread behind a modal dialog.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * The instance is handed as "this" to NewLogReader and Rules, listens to the editor buttons whose
 * labels actionPerformed compares, and is the Printable that printpage places in a Book.
 */
public class Main extends JApplet implements ActionListener, HasLog, Printable {
	JCheckBox RAButton;
	/**
	 * loadRules removes this many trailing characters from the chosen file name to make the label
	 * shown in rulesName.
	 */
	static String ruleExtension= ".bsr.txt";
	/**
	 * On save, this suffix is appended unless the chosen name already contains it somewhere after
	 * its first character.
	 */
	static String ColoursExtension=".rm1";
	String dataDir="data/";
	String rulesDir="data/rules/";
	String pronounTitle="Categories (pronouns)";
	String accentsTitle="Mouse-selectable characters";
	String wonTitle="Winning message";
	String lostTitle="Losing message";
	String rulesTitle="Rules filename";
	/**
	 * Each character is one boat size. initGui selects "size 2", "size 2", "size 3", "size 3",
	 * "size 4" in the first five selectors, so the string may hold at most maxBoats characters,
	 * each a digit from 1 to maxBoatSize.
	 */
	String defaultBoats="22334";	// the default boat-set if nothing else is available
	/**
	 * Joined to defPath. saveDefaults writes this file and initGui reads it once at startup.
	 */
	String defName=".Colours_default.txt";	// where we put default settings
	String defPath="";	// default file data
	String rulesFile;
	String wonText,lostText;
	JTextField wonTextEntry,lostTextEntry;
	String noboatText, boatText;
	JButton loadButton,saveButton;
	JComboBox maxRounds, roundSize, maxTime;
	/**
	 * The header, verb and grid loops and sendData all use these full sizes, so a saved file holds
	 * 8 rows of 6 answers whatever the rules fill in.
	 */
	static int maxColumns=6;	// this is a boundary
	static int maxRows=8;		// the actual usage is governed by rules
	/**
	 * Preferred pixel size of each category, verb and grid field; the grid panel asks for 6×120 by
	 * 8×30, that is 720 by 240.
	 */
	int boxw=120,boxh=30;	// dimensions of boxes in grid
	/**
	 * Each boat selector lists "No boat" and then "size 1" to "size 4". getData reads the size
	 * back as the single character after "size ", so sizes must stay below 10.
	 */
	int maxBoatSize=4;
	int minBoatSize=1;
	/**
	 * Number of boat selectors; initGui replaces the five-slot array declared below with one of
	 * this length.
	 */
	int maxBoats=6;
	JTextField[][]gridText;
	JPanel gridPanel,rightPanel;
	JTextArea enterText;
	JLabel rulesName;
	JTextField[]pronounText;
	JPanel pronounPanel;
	JTextField verbText[];
	JPanel verbPanel;
	JCheckBox landscapeButton;
	JButton resumeButton;
	String resumeText="View results";
	String pictureText="Make Image Files for Printing";
	JCheckBox disablePronouns= new JCheckBox("Disable pronouns");
	JButton clearAll= new JButton("Clear Grid");
	JCheckBox typingMode= new JCheckBox("Typing Mode");
	JButton pictureButton;
	JComboBox acrossSelector;
	final int PINDIGITS=4;
	JTextField accentsText;
	JLabel ruleType;
	JButton ruleChange, ruleButton, ruleEditButton, stopServerButton;
	JButton clientButton;
	JPanel allPanel, serverPanel, editPanel;
	JTextField launchEntry;
	JTextPane	logData;
	/**
	 * Set in initGui. While it is false, the file choosers stay null, the file buttons are
	 * disabled and saveDefaults returns at once.
	 */
	boolean	trusted=false;
	JLabel info;
	JPanel boatPanel=new JPanel();
	JComboBox[]boatSelector=new JComboBox[5];
	/**
	 * Taken from getSize() while the object is being constructed, before it is placed in any
	 * container; initGui passes these values to resize.
	 */
	int APPWIDTH=getSize().width,APPHEIGHT=getSize().height;
	float FAPPWIDTH=APPWIDTH, FAPPHEIGHT=APPHEIGHT;
	JPanel mainPanel=new JPanel(), extraPanel;
	/**
	 * resetFilter puts these in the filter box before any names arrive; choosing the first puts an
	 * empty string into the filter field.
	 */
	String[] presetFilters= { "", "Start!", "Wrong!", "Right!", "End!" };
	boolean	dragMode=false;
	private Dialog dialog;
	
	JLabel filterButton;
	JTextField filterText;
	/**
	 * Holds the presets and, through nameAdded, one entry per name; picking an entry copies it
	 * into filterText and reruns the log reader.
	 */
	JComboBox filterBox;

	/**
	 * Creates the editor widgets and default texts. initGui calls it after logData and the filter
	 * controls exist and before anything is laid out; it also replaces serverName through Server.
	 */
	void setup()
	{
		getServer();	// sets the global variable serverName - shouldn't do this in a void routine!
		gridText=new JTextField[maxRows][maxColumns];
		extraPanel= new JPanel();
		gridPanel=new JPanel();
		rightPanel=new JPanel();
		enterText=new JTextArea(20,36);
		rulesName=new JLabel("");
		pronounText=new JTextField[maxColumns];
		pronounPanel=new JPanel();
		noboatText="No boat";
		boatText="size ";
		wonText="Well done, you won!";
		lostText="Sorry, you lost.";
		wonTextEntry=new JTextField(wonText);
		lostTextEntry=new JTextField(lostText);
		verbText= new JTextField[maxRows];
		verbPanel=new JPanel();
		accentsText=new JTextField();
		ruleType=new JLabel("");
		ruleChange=new JButton("Load Rules File");
		ruleButton= new JButton("Apply Rules");
		ruleEditButton= new JButton("Edit Rules");
		stopServerButton= new JButton("Return to Editor");
		clientButton=new JButton("Open a client");
		serverPanel=new JPanel();
		editPanel=new JPanel();
		info=new JLabel("");
	}
	/**
	 * Each entry reads as "(n) " followed by the text; choosing it later copies that whole string,
	 * number included, into the filter field.
	 */
	public void nameAdded(int n, String text)
		{
		filterBox.addItem("("+n+") "+text);
		}
	// create and display the GUI
	void initGui(){
	    try
	    {
          // The cross-platform look and feel is set before any widget below is made, so all of
          // them use it; a failure only prints the trace.
          UIManager.setLookAndFeel(
              UIManager.getCrossPlatformLookAndFeelClassName()
          );
	    }
	    catch (Exception e)
	    {
          e.printStackTrace();
	    }
	    // The flag starts false, and either of two tests below may set it: the missing applet
	    // context, or a granted write permission on dataDir.
	    trusted=false;
	    try {
    		// execute a dummy statement as this fails outside a browser
    		getAppletContext();
    		}
        catch(NullPointerException ex)
        	{ // if it's reached here, we are not running inside a browser and can do trusted stuff
			trusted=true;
        	}
    /* try to work out whether we are allowed to write files */
  		FilePermission permission=new FilePermission(dataDir, "write");
    	try {
    		// checkPermission throws AccessControlException when the current access control
    		// context lacks the permission, which leaves the flag as the first test set it.
    		AccessController.checkPermission(permission);
    		trusted=true;
    		}
        catch(AccessControlException ex)
        	{ // if it's reached here, we can't do trusted stuff
        	}
    	// Only trusted runs create the file choosers. Otherwise fc and fcr stay null, and the
    	// load, save, rule and picture buttons further down are disabled.
    	if(trusted)
    		{
			try
				{
	    		// defPath first gets the home directory and is then overwritten with the data
	    		// chooser's directory; if a later step throws, the home directory stays as the
	    		// defaults location.
	    		defPath=System.getProperty("user.home")+System.getProperty("file.separator");
				fc=new JFileChooser(dataDir);
				defPath=fc.getCurrentDirectory().getCanonicalPath()+"/";
				fcr=new JFileChooser(rulesDir);
				}
			catch(Throwable n){}
    		}
    // setup the databox and so on before we do anything
		filterText=new JTextField();
		// Selecting an entry copies it into the text field and rereads the log at once; pressing
		// Enter in the field does the same through the second listener. Both can fire before any
		// game starts, so they check logReader for null.
		filterBox=new JComboBox();
		final java.awt.event.ActionListener filterBoxListener=new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent e)
				{
				filterText.setText((String) filterBox.getSelectedItem());
				if(logReader!=null)
					logReader.execute();
				}
			};
		filterBox.addActionListener(filterBoxListener);
		final java.awt.event.ActionListener filterTextListener=new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent e)
				{
				if(logReader!=null)
					logReader.execute();
				}
			};
		filterText.addActionListener(filterTextListener);
		resetFilter();
		// start tests logData for null to see whether the GUI already exists, so it must be
		// assigned here, during initGui.
		logData= new JTextPane();
		// setup has to run after the filter widgets and before the boat and grid loops, which need
		// its arrays and texts such as noboatText and boatText.
		setup();
		boatPanel=new JPanel();
		boatSelector=new JComboBox[maxBoats];
		maxRounds= new JComboBox();
		// Rounds run from 2 to 12, round size from 2 to 6 and time from 2 to 29. Items are
		// strings, so putData selects them by their number text, and a loaded value outside a
		// range leaves the previous selection.
		for(int i=2;i<13;i++) maxRounds.addItem(i+"");
		maxRounds.setSelectedItem("8");
		roundSize= new JComboBox();
		for(int i=2;i<7;i++) roundSize.addItem(i+"");
		roundSize.setSelectedItem("4");
		maxTime=new JComboBox();
		for(int i=2;i<30;i++) maxTime.addItem(i+"");
		maxTime.setSelectedItem("5");
		resumeButton= new JButton(resumeText);
		pictureButton= new JButton(pictureText);
		landscapeButton= new JCheckBox("Landscape");
		// makePictures reads only the first character of the chosen text as the number of cards
		// per row, so "6 across" gives 6; every label must start with its single digit.
		acrossSelector= new JComboBox();
		acrossSelector.addItem("2 across");
		acrossSelector.addItem("3 across");
		acrossSelector.addItem("4 across");
		acrossSelector.addItem("5 across");
		acrossSelector.addItem("6 across");
		acrossSelector.addItem("7 across");
		acrossSelector.addItem("8 across");
		acrossSelector.addItem("9 across");
		acrossSelector.setSelectedItem("6 across");
		launchEntry=new JTextField(4);
		JPanel resumePanel= new JPanel();
		resumePanel.add(resumeButton);
		resumePanel.add(launchEntry);
	// set the boatPanel
		for	(int i=0; i<maxBoats; i++)
			{
			boatSelector[i]=new JComboBox();
			boatSelector[i].addItem(noboatText);
			for(int j=0;j<maxBoatSize;j++)
				boatSelector[i].addItem(boatText+(1+j));
			boatPanel.add(new JLabel("boat "+(1+i)));
			boatPanel.add(boatSelector[i]);
			}
		// The default set selects sizes 2, 2, 3, 3 and 4 in selectors 0 to 4, and selector 5 stays
		// at "No boat". The panel is then hidden, but getData still reads its selections.
		for (int i=0;i<defaultBoats.length();i++)
			boatSelector[i].setSelectedItem(boatText+defaultBoats.charAt(i));
		boatPanel.setVisible(false);
		
		// allPanel was created in init; start removed its placeholder label before calling this.
		allPanel.setLayout(new BorderLayout());
		JLabel spacer= new JLabel(" ");
		allPanel.add(spacer,BorderLayout.CENTER);
		resize(APPWIDTH,APPHEIGHT);
		gridPanel.setLayout(new GridLayout(maxRows,maxColumns));
		JPanel headerPanel= new JPanel();	// this contains the categories
		headerPanel.setLayout(new BorderLayout());
		pronounPanel.setLayout(new GridLayout(1,maxColumns+1));
		verbPanel.setLayout(new GridLayout(maxRows,1));
		JLabel cornerLabel= new JLabel(" (verbs) \\ categories");
		cornerLabel.setPreferredSize(new Dimension(boxw,boxh));
		headerPanel.add(cornerLabel, BorderLayout.WEST);
		JPanel pictureOptionsPanel=new JPanel();
		pictureOptionsPanel.setLayout(new BorderLayout());
		pictureOptionsPanel.add(acrossSelector, BorderLayout.WEST);
		pictureOptionsPanel.add(landscapeButton, BorderLayout.EAST);
		pictureOptionsPanel.add(pictureButton, BorderLayout.CENTER);
		headerPanel.add(pronounPanel, BorderLayout.CENTER);
		for(int i=0;i<maxColumns;i++)
			{
			pronounText[i]=new JTextField("P"+i);
			pronounText[i].setPreferredSize(new Dimension(boxw,boxh));
			pronounPanel.add(pronounText[i]);
			}
		for(int i=0;i<maxRows;i++)
			{
			verbText[i]=new JTextField("V"+i);
			verbText[i].setPreferredSize(new Dimension(boxw,boxh));
			verbPanel.add(verbText[i]);
			}
		// One index walks the whole grid: i=13 gives row 13/6=2 and column 13%6=1. Adding in that
		// order fills the GridLayout row by row.
		for(int i=0;i<maxRows*maxColumns;i++)
			{
			gridText[i/maxColumns][i%maxColumns]=new JTextField("");
			// the hard-coded font information must be changed later:
			gridText[i/maxColumns][i%maxColumns].setFont(new Font("Comic Sans MS",Font.PLAIN,16));
			gridText[i/maxColumns][i%maxColumns].setPreferredSize(new Dimension(boxw,boxh));
			gridPanel.add(gridText[i/maxColumns][i%maxColumns]);
			}
		// The defaults file holds sendData's line format followed by two lines with the last data
		// and rules directories. loadFile consumes the data part, so the next two reads get the
		// directories.
		if(trusted)
			{
			// load the saved defaults and the last used directories
			try	{
				FileReader defaultsReader=new FileReader(defPath+defName);
				BufferedReader defaultsBuffer=new BufferedReader(defaultsReader);
				loadFile(defaultsBuffer);
				String s=defaultsBuffer.readLine();
				String t=defaultsBuffer.readLine();
				defaultsBuffer.close();
				fc=new JFileChooser(s);
				fcr=new JFileChooser(t);
				}
			catch(Exception e)
				{
				if(trusted)
					{
					try
						{
						fc=new JFileChooser(dataDir);
						fcr=new JFileChooser(rulesDir);
						}
					catch(Exception u){}
					}
				}
			}
		gridPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
		gridPanel.setPreferredSize(new Dimension(boxw*maxColumns,boxh*maxRows));
			// try resizing it again
		gridPanel.setPreferredSize(new Dimension(boxw*maxColumns,boxh*maxRows));
		JPanel ruleControlsPanel= new JPanel();
		rightPanel.setLayout(new BorderLayout());
		mainPanel.setLayout(new BorderLayout());
		JPanel startPanel=new JPanel();
		startPanel.setLayout(new BorderLayout());
		JButton startButton=new JButton("Start a game");
		loadButton=new JButton("Load File");
		saveButton=new JButton("Save File");
		startPanel.add(startButton, BorderLayout.NORTH);
		startPanel.add(resumePanel, BorderLayout.SOUTH);
		startPanel.add(boatPanel, BorderLayout.CENTER);
		mainPanel.add(startPanel, BorderLayout.SOUTH);
		startButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
		startButton.setFont(new Font("Comic Sans MS",Font.PLAIN,26));
		// The nine controls fill the 3 by 3 grid in the order they are added: apply, load and name
		// of the rules, then load, save and edit, then the three text fields.
		ruleControlsPanel.setLayout(new GridLayout(3,3));
		ruleControlsPanel.add(ruleButton);
		ruleControlsPanel.add(ruleChange);
		ruleControlsPanel.add(rulesName);
		rulesName.setBorder(BorderFactory.createTitledBorder(rulesTitle));
		Border b= BorderFactory.createLineBorder(Color.black);
		accentsText.setBorder(BorderFactory.createTitledBorder(b,accentsTitle));
		wonTextEntry.setBorder(BorderFactory.createTitledBorder(b,wonTitle));
		lostTextEntry.setBorder(BorderFactory.createTitledBorder(b,lostTitle));
		ruleControlsPanel.add(loadButton);
		ruleControlsPanel.add(saveButton);
		ruleControlsPanel.add(ruleEditButton);
		ruleControlsPanel.add(accentsText);
		ruleControlsPanel.add(wonTextEntry);
		ruleControlsPanel.add(lostTextEntry);
		// Without file access, fc and fcr are null, so every button whose action opens a chooser
		// or reads a file is disabled.
		if(!trusted)
			{
			loadButton.setEnabled(false);
			saveButton.setEnabled(false);
			ruleChange.setEnabled(false);
			ruleEditButton.setEnabled(false);
			ruleButton.setEnabled(false);
			pictureButton.setEnabled(false);
			}
		JButton exitButton= new JButton("Exit");
		info.setFont(new Font("Comic Sans MS",Font.PLAIN,26));
		serverPanel.setLayout(new BorderLayout());
		serverPanel.add(info, BorderLayout.WEST);
		JScrollPane logScroll= new JScrollPane(logData);
		logScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		logScroll.setPreferredSize(new Dimension(500,500));
		serverPanel.add(logScroll, BorderLayout.CENTER);
		serverPanel.add(stopServerButton, BorderLayout.SOUTH);
		filterButton=new JLabel("Filter text by:");
		JPanel filterPanel=new JPanel();
		JPanel filterRowPanel=new JPanel();
		filterRowPanel.setLayout(new BorderLayout());
		filterPanel.add(filterButton);
		filterPanel.add(filterBox);
		filterBox.setPreferredSize(new Dimension(130, 25));
		filterRowPanel.add(clientButton, BorderLayout.EAST);
		filterRowPanel.add(filterPanel, BorderLayout.WEST);
		filterRowPanel.add(filterText, BorderLayout.CENTER);
		serverPanel.add(filterRowPanel, BorderLayout.NORTH);
		// Only the editor shows at first. startServer, restartServer, editRules, stopServer and
		// stopRules switch between the three panels by toggling visibility rather than swapping
		// components.
		serverPanel.setVisible(false);
		editPanel.setVisible(false);
		extraPanel.setLayout(new FlowLayout());
		extraPanel.add(clearAll);
		extraPanel.add(pictureOptionsPanel);
		extraPanel.add(typingMode);
		extraPanel.add(disablePronouns);
		extraPanel.add(new JLabel("Rounds"));
		extraPanel.add(maxRounds);
		extraPanel.add(new JLabel("Round size"));
		extraPanel.add(roundSize);
		extraPanel.add(new JLabel("Time"));
		extraPanel.add(maxTime);
		extraPanel.add(exitButton);
		extraPanel.setPreferredSize(new Dimension(950,70));	// two rows of controls
		mainPanel.add(extraPanel, BorderLayout.NORTH);
		mainPanel.add(rightPanel, BorderLayout.CENTER);
		rightPanel.add(headerPanel, BorderLayout.NORTH);
		rightPanel.add(verbPanel, BorderLayout.WEST);
		rightPanel.add(gridPanel, BorderLayout.CENTER);
		rightPanel.add(ruleControlsPanel, BorderLayout.SOUTH);
		// allPanel and serverPanel sit side by side with the rules editor panel below them, all
		// inside one scroll pane added to the applet.
		allPanel.add(mainPanel, BorderLayout.NORTH);	// this is the master panel of the GUI
		allPanel.setPreferredSize(new Dimension(950,580));
		JPanel contentPanel=new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(allPanel, BorderLayout.WEST);
		contentPanel.add(serverPanel, BorderLayout.CENTER);
		JPanel outerPanel=new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(contentPanel, BorderLayout.NORTH);
		outerPanel.add(editPanel, BorderLayout.CENTER);
		outerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		add(new JScrollPane(outerPanel));
		setVisible(true);
		// The applet itself handles the buttons whose labels actionPerformed compares; the other
		// buttons get their own listeners below.
		clearAll.addActionListener(this);
	    pictureButton.addActionListener(this);
	    resumeButton.addActionListener(this);
	    ruleEditButton.addActionListener(this);
		loadButton.addActionListener(this);
	    saveButton.addActionListener(this);
	    ruleChange.addActionListener(this);
	    ruleButton.addActionListener(this);
	    startButton.addActionListener(new java.awt.event.ActionListener()
        {
			public void actionPerformed(java.awt.event.ActionEvent e)
			     	{
			     	startServer();	// applies the current screen data to view a game
			     	}
        }
		);
		final java.awt.event.ActionListener exitListener=new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent e)
			     	{
			     	stopNow();
			     	}
			};
		final java.awt.event.ActionListener stopServerListener=new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent e)
			     	{
			     	// Enabling View results lets the game whose number sits in launchEntry be
			     	// reopened through restartServer.
			     	stopServer();
			     	resumeButton.setEnabled(true);
			     	}
		     	};
		final java.awt.event.ActionListener clientListener=new java.awt.event.ActionListener()
			{
			public void actionPerformed(java.awt.event.ActionEvent e)
				{
				startClient();
				}
			};
		clientButton.addActionListener(clientListener);
		stopServerButton.addActionListener(stopServerListener);
		exitButton.addActionListener(exitListener);
	    setVisible(true);
	
	    // getFrameForComponent gives the enclosing frame, or a shared root frame when the applet
	    // has none, and validate lays out the components just added.
	    JOptionPane.getFrameForComponent(this).validate();  
	}
/* the server / client stuff */
	String serverName = "http://games.example/";	// a default, assuming that the website isn't available
	void getServer()
		{
		serverName=Server.getName(this);
		}
/**
 * count is used only in mode 0. sendData increments it for every value, so the field numbers
 * follow the fixed write order.
 */
void writeOne(String s, int count, OutputStreamWriter out, int mode) throws IOException
	{
	// Mode above zero writes one value per line for files. Mode 0 writes numbered form fields, so
	// the first call gives "1=1.2&"; the value is URL-encoded, so that "&", "=", "+" or "%" in it
	// reach the server as typed.
	if(mode>0)
		out.write(s+"\n");
	else
		out.write(count+"="+URLEncoder.encode(s, StandardCharsets.ISO_8859_1)+"&");
	}
/**
 * Reads one line as an int. An empty, non-numeric or missing line throws NumberFormatException,
 * which callers let propagate.
 */
int getInt(BufferedReader bd) throws IOException
	{
	return Integer.parseInt(bd.readLine());
	}
/**
 * Version 1.1 files have no game mode line, so mode 0 is used; 1.2 files carry the mode first. Any
 * other version reads nothing here, so the next lines are taken as counts.
 */
void getVersionSpecific(String versionNumber, BufferedReader bd, PassData p) throws IOException
	{
	if(versionNumber.equals("1.1"))
		{
		p.gameMode=0;
		p.maxRounds=getInt(bd);
		p.roundSize=getInt(bd);
		p.maxTime=getInt(bd);
		}
	if(versionNumber.equals("1.2"))
		{
		p.gameMode=getInt(bd);
		p.maxRounds=getInt(bd);
		p.roundSize=getInt(bd);
		p.maxTime=getInt(bd);
		}
	}
/**
 * Reads what sendData wrote in mode 1: the optional version header, then row count v and column
 * count c, then c categories, v verbs, v×c answers row by row, the boat count and sizes, and the
 * accents, won and lost texts. For the 8 by 6 grid that is 6+8+48 text lines after the counts.
 */
PassData getData(BufferedReader bd) throws IOException
	{
	PassData p= new PassData();
	String first=bd.readLine();
	if(first.contains(".")) // versioned files start with a version number
		{
		getVersionSpecific(first, bd, p);
		first=bd.readLine();
		}
	// The first count is the number of rows, matching sendData, which writes maxRows before
	// maxColumns.
	int v=Integer.parseInt(first);
	int c=getInt(bd);
	for(int i=0;i<c;i++)
		p.pronouns[i]=bd.readLine();
	for(int i=0;i<v;i++)
		p.verbs[i]=bd.readLine();
	for(int i=0;i<v;i++)
		for(int j=0;j<c;j++)
			p.answers[i][j]=bd.readLine();
	int boats=getInt(bd);
	p.boatTypes=new int[boats];
	for(int i=0;i<boats;i++)
		p.boatTypes[i]=getInt(bd);
	p.accentsl=bd.readLine();
	p.wonText=bd.readLine();
	p.lostText=bd.readLine();
	return p;
	}
/**
 * Non-null only while a log panel is open; stopServer stops and clears it, and the filter
 * listeners and getLog do nothing without it.
 */
NewLogReader logReader;
Rules ruleStuff;

/**
 * The last log text shown. When a poll returns the same text, getLog leaves the pane alone, so it
 * isn't reset and scrolled on every poll.
 */
String lastOutput=null;

/**
 * Builds the log address from the game id, fetches it through logReader with the current filter
 * text, and shows and returns the result.
 */
public String	getLog(String gameId) throws IOException
	{
	// read the log from the server into the text pane
	// The game id is placed directly before "data.new.txt", with no separator.
	String logUrl=serverName+"gamedata/"+gameId+"data.new.txt";
	String filterWhat="";
	if(filterText!=null)
		filterWhat=filterText.getText();
	if(filterWhat==null)
		filterWhat="";
	// A new reader's thread polls from inside its constructor, before logReader holds it: that
	// first poll is left to the execute() that follows the assignment.
	if(logReader==null)
		return null;
	String sLine=logReader.getLog(logUrl, gameId, filterWhat);
	if(lastOutput!=null)
		if(lastOutput.equals(sLine))
			return sLine;
	lastOutput=sLine;
	logData.setText(sLine);
	// Asking to show a rectangle far down the pane moves the view to the newest lines at the
	// bottom of the log.
	Rectangle r=new Rectangle(0,50000,1,1);
	logData.scrollRectToVisible(r);
	return sLine;
	}
	/**
	 * Writes the screen in the order getData(BufferedReader) reads back: version "1.2", game mode
	 * (1 when Typing Mode is ticked), rounds, round size, time, row and column counts, categories,
	 * verbs, answers by row, boat count and sizes, then accents, won and lost texts. With five
	 * boats that makes 78 values, numbered 1 to 78 in mode 0. The game settings come straight from
	 * the combo boxes because getData() doesn't copy them.
	 */
	void sendData(OutputStreamWriter out, int mode) throws IOException
		{
		PassData p= getData();
		int count=1;
		writeOne("1.2", count++, out, mode);
		String gameModeString="0";
		if(typingMode.isSelected())
			gameModeString="1";
		writeOne(gameModeString, count++, out, mode);
		writeOne(maxRounds.getSelectedItem().toString(), count++,out, mode);
		writeOne(roundSize.getSelectedItem().toString(), count++,out, mode);
		writeOne(maxTime.getSelectedItem().toString(), count++,out, mode);
		writeOne(maxRows+"", count++, out, mode);
		writeOne(maxColumns+"", count++, out, mode);
		for(int i=0;i<maxColumns;i++)
			writeOne(p.pronouns[i], count++,out, mode);
		for(int j=0;j<maxRows;j++)
			writeOne(p.verbs[j], count++,out, mode);
		for(int j=0;j<maxRows;j++)
			for(int i=0;i<maxColumns;i++)
				writeOne(p.answers[j][i], count++,out, mode);
		writeOne(p.boatTypes.length+"", count++,out, mode);
		for(int i=0;i<p.boatTypes.length;i++)
			writeOne(p.boatTypes[i]+"", count++,out, mode);
		writeOne(p.accentsl, count++,out, mode);
		writeOne(p.wonText, count++,out, mode);
		writeOne(p.lostText, count++,out, mode);
		out.flush();	
		}
	/**
	 * Posts the screen as form fields led by type=StackClient and shows the first reply line, the
	 * game number, in both launchEntry and info. On an I/O failure info keeps the empty text
	 * startServer gave it, which is how startServer notices the failure.
	 */
	void postNewItem()
		{
    	try
    		{
	        HttpURLConnection connection = (HttpURLConnection) new URL(serverName+"/cgi-bin/gamesend.pl").openConnection();
	        connection.setDoInput(true);
	        connection.setDoOutput(true);
	        connection.setUseCaches(false);
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setRequestMethod("POST");
	
	        // get the output stream - we send the message at the same time
	        
	        OutputStream outStream=connection.getOutputStream();
	        // The writer uses the same ISO-8859-1 charset that writeOne encodes values with, so
	        // the encoded values and the plain separators go out the same way.
	        OutputStreamWriter out = new OutputStreamWriter(outStream, "ISO-8859-1");
	        out.write("type=StackClient&");
		    sendData(out,0);
	        out.flush();
	
	        DataInputStream in=new DataInputStream(connection.getInputStream());
	        String result=in.readLine();
	        launchEntry.setText(result+"");
	        info.setText(result+"");
	        in.close();
    		}
    	catch (MalformedURLException ex)
    		{
    		}
        catch (IOException ex)
        	{
        	System.out.println(ex);
        	}
		}
	/**
	 * Copies the screen into a new PassData: texts, rules file, all 8×6 answers and the chosen
	 * boat sizes. Game mode, rounds, round size and time are not copied.
	 */
	PassData getData()
		{
		PassData pdata =new PassData();
		pdata.accentsl=accentsText.getText();
		pdata.rulesFile=rulesFile;
		pdata.rulesFileName=rulesName.getText();
		for(int i=0;i<maxRows;i++)
			{
			pdata.verbs[i]=verbText[i].getText();
			pdata.answers[i]=new String[maxColumns];
			for(int j=0;j<maxColumns;j++)
				{
				// Categories are re-read on every row; each pass writes the same values.
				pdata.pronouns[j]=pronounText[j].getText();
				pdata.answers[i][j]=gridText[i][j].getText();
				}
			}
		pdata.lostText=lostTextEntry.getText();
		pdata.wonText=wonTextEntry.getText();
		int[] sv=new int[maxBoats];
		int boatCount=0;
		for	(int i=0; i<maxBoats; i++)
			{
			String selectedBoat=(String) boatSelector[i].getSelectedItem();
			if(selectedBoat.equals(noboatText))
					continue;
			// The size is the character after "size ": "size 3".charAt(5)-'0' gives 3.
			sv[boatCount]=selectedBoat.charAt(boatText.length())-'0';
			boatCount++;
			}
		pdata.boatTypes= new int[boatCount];
		for (int i=0;i<boatCount;i++)
			pdata.boatTypes[i]=sv[i];
		return pdata;
		}
	/**
	 * Fills the screen from a PassData, the reverse of getData plus the game settings. All boat
	 * selectors are reset to "No boat" first and then the first n are set from boatTypes, so gaps
	 * left by "No boat" on the saved screen close up.
	 */
	void putData(PassData pdata)
		{
		accentsText.setText(pdata.accentsl);
		rulesFile=pdata.rulesFile;
		rulesName.setText(pdata.rulesFileName);
		ruleButton.setEnabled(false);	/* load rules disables itself so we need to redo it */
		if(rulesName.getText().length()>0)
			ruleButton.setEnabled(true);	// reset the rules enable
		// Typing Mode is ticked for any game mode above 0; version 1.1 files always give 0.
		typingMode.setSelected(false);
		if(pdata.gameMode>0)
				typingMode.setSelected(true);
		maxRounds.setSelectedItem(""+pdata.maxRounds);
		maxTime.setSelectedItem(""+pdata.maxTime);
		roundSize.setSelectedItem(""+pdata.roundSize);
		for(int i=0;i<maxRows;i++)
			{
			verbText[i].setText(pdata.verbs[i]);
			for (int j=0;j<maxColumns;j++)
				{
				pronounText[j].setText(pdata.pronouns[j]);
				gridText[i][j].setText(pdata.answers[i][j]);
				}
			}
		lostTextEntry.setText(pdata.lostText);
		wonTextEntry.setText(pdata.wonText);
		for	(int i=0; i<maxBoats; i++)
			boatSelector[i].setSelectedItem(noboatText);
		for	(int i=0; i<pdata.boatTypes.length; i++)
			boatSelector[i].setSelectedItem(boatText+pdata.boatTypes[i]);
		}
	/**
	 * Shows the editor again and stops the poller; clearing logReader makes later filter actions
	 * and getLog calls do nothing.
	 */
	void stopServer()
		{
		allPanel.setVisible(true);
		serverPanel.setVisible(false);
		if(logReader!=null)
			logReader.stop();
		logReader=null;
		}
	/**
	 * A fresh Rules panel is built on each visit and loads the current rules file; an I/O failure
	 * prints a trace and the panel is still shown. Emptying editPanel first keeps a single Rules
	 * panel inside it.
	 */
	void editRules()
		{
		ruleStuff=new Rules(this);
		editPanel.removeAll();
		try	{
			ruleStuff.loadRules(rulesFile);
			}
		catch(IOException ex)
			{
			ex.printStackTrace();
			}
		editPanel.add(ruleStuff);
		allPanel.setVisible(false);
		serverPanel.setVisible(false);
		editPanel.setVisible(true);
		}
	/**
	 * Hides the rules editor and log panels and shows the main editor; the log poller is left as
	 * it is.
	 */
	void stopRules()
		{
		allPanel.setVisible(true);
		serverPanel.setVisible(false);
		editPanel.setVisible(false);
		}
	boolean isRunning=true;
	JFileChooser fc;	// game data file selector
	JFileChooser fcr;	// rule files selector
	/**
	 * Reopens the log of the game number typed into launchEntry without posting new data. info
	 * gets that number so that Open a client uses it too.
	 */
	void restartServer()
		{
		allPanel.setVisible(false);
		serverPanel.setVisible(true);
		resetFilter();
		logReader= new NewLogReader(launchEntry.getText(), this, serverName);
		info.setText(launchEntry.getText());	// keep this around in case of errors
		logReader.execute();
		}
	/**
	 * Removes names added for an earlier game and puts the presets back.
	 */
	void resetFilter()
		{
		filterBox.removeAllItems();
		for (int i=0;i<presetFilters.length;i++)
			filterBox.addItem(presetFilters[i]);
		}
	/**
	 * The order matters: info is blanked so that only a successful post can give it text, the
	 * reader is made for that number, and the defaults are saved last, once the post has worked.
	 */
	void startServer()
		{
		getData();
		info.setText("");
		postNewItem();
		// A failed upload gives no game number: the editor stays, instead of showing an older log.
		if(info.getText().length()==0)
			return;
		resetFilter();
		logReader= new NewLogReader(info.getText(), this, serverName);
		logReader.execute();
		logData.setText("");
		allPanel.setVisible(false);
		serverPanel.setVisible(true);
		saveDefaults();
		}
	/**
	 * Opens the client page for the current game number in a new browser window. Outside a
	 * browser, getAppletContext throws NullPointerException and ColoursClient.main runs in this
	 * JVM with the game number as its one argument.
	 */
	void startClient()
		{
		String url= serverName+"start/StackClient.html?name=Teacher&number="+info.getText();
 		try
 	 		{
 			getAppletContext().showDocument(new URL(url),"_blank");
 			}
       catch (MalformedURLException e)
       		{
       		System.out.println(e.getMessage());
       		}
		catch(NullPointerException ex)
			{
			String[] s=new String[1];
			s[0]=info.getText();
			ColoursClient.main(s);
			}
		}
	/**
	 * Writes the screen in file form to the defaults file, followed by the fc and fcr directories
	 * on two more lines, which initGui reads back in that order. The attrib calls clear and then
	 * set the hidden attribute around the write; where that command is missing, the exception is
	 * printed and the write still goes ahead.
	 */
	void saveDefaults()
		{
		if(!trusted)
			return;
		try	{
			try	{
				Process attrib= Runtime.getRuntime().exec(new String[] {"attrib", "-h", defPath+defName});
				attrib.waitFor();
				}
			catch(Exception e){e.printStackTrace();}
			// Written with the platform default charset, the same one FileReader uses when initGui
			// reads it back.
			FileOutputStream defaultsWriter=new FileOutputStream(defPath+defName);
			OutputStreamWriter out=new OutputStreamWriter(defaultsWriter);
			sendData(out,1);
			String s=fc.getCurrentDirectory().getCanonicalPath();
			String t=fcr.getCurrentDirectory().getCanonicalPath();
			out.write(s+"\n");
			out.write(t+"\n");
			out.flush();
			defaultsWriter.close();
			try	{
				Process attribHide= Runtime.getRuntime().exec(new String[] {"attrib", "+h", defPath+defName});
				attribHide.waitFor();
				}
			catch(Exception e){e.printStackTrace();}
			}
		catch(Exception exception)
			{
			exception.printStackTrace();
			}
		}
	/**
	 * Inside a browser the applet is only hidden. Outside one, getAppletContext throws
	 * NullPointerException and the JVM exits.
	 */
	void stopNow()
	    {
		isRunning=false;        	
		try	{
			getAppletContext();
			setVisible(false);
			} 
	    catch(NullPointerException ex)	
			{
	    	System.exit(0);
			}
   		}
	/* read the rules file and apply it to the grid */
	void applyRules() throws IOException
		{
		if(rulesFile==null)
			return;	// no rules file chosen yet
		File file=new File(rulesFile);
		FileReader rulesReader=new FileReader(file);
		BufferedReader rulesBuffer=new BufferedReader(rulesReader);
		String sPronounRule=rulesBuffer.readLine();
		boolean pronounRule=false;
		// Any text other than exactly "yes" turns the rule off, and a file too short to have this
		// line fails here with a NullPointerException.
		if(sPronounRule.equals("yes"))
			pronounRule=true;
		String sElisionRule=rulesBuffer.readLine();
		boolean elisionRule=false;
		if(sElisionRule.equals("yes"))
			elisionRule=true;
		String accents=rulesBuffer.readLine();
		accentsText.setText(accents);
		// The six category lines overwrite the headers before any block is applied, so the pronoun
		// rule below uses the file's categories.
		for	(int i=0; i<maxColumns; i++)
			{
			String sPronoun=rulesBuffer.readLine();
			pronounText[i].setText(sPronoun);
			}
		String[] sColRules=new String[maxColumns];
		int[] ruleStrength=new int[maxRows];			// keep previous rule strength
		for	(int i=0;i<maxRows;i++)
			ruleStrength[i]=0;
		// Strength decides which block wins a verb. A plain line such as "aller" gets strength 5
		// but matches only a verb that equals it, since the verb may be no longer than the line. A
		// line "_er" becomes ending "er" with strength 3-2=1 and matches any verb up to 128
		// characters ending in "er", so whole-verb lines beat ending lines, and longer endings
		// beat shorter ones. A blank line here throws at charAt(0).
		String s=rulesBuffer.readLine();
		while(s!=null)
			{
			int maxVerbLength=s.length();
			int strength=s.length();
			if(s.charAt(0)=='_')
				{
				s=s.substring(1,s.length());
				strength-=2;
				maxVerbLength=128;	// big enough for the alphabet
				}
			for	(int i=0; i<maxColumns; i++)
				sColRules[i]=rulesBuffer.readLine();
			for	(int i=0; i<maxRows; i++)
				{
				String verb=verbText[i].getText();
				if(verb.length()>maxVerbLength)
					continue;
				// A row takes a block only when it is stronger than the best match so far; equal
				// strength keeps the earlier block.
				if(strength<=ruleStrength[i])
					continue;
				if(!verb.endsWith(s))
					continue;
				verb=verb.substring(0,verb.length()-s.length());
				for(int j=0;j<maxColumns;j++)
					{
					String sVerbForm=verb+sColRules[j];
					// With the pronoun rule on and pronouns not disabled, a cell becomes category,
					// space, then form. When elision is also on and the category is "je" in any
					// case, a form starting with a, e, i, o or u gets "j'" with no space instead,
					// so "je" with "aime" gives "j'aime".
					if(pronounRule && !disablePronouns.isSelected())
						{
						String pRule=pronounText[j].getText()+" ";
						sVerbForm=pRule+verb+sColRules[j];
						String eTest=verb+sColRules[j];
						if(eTest.length()>0 && elisionRule && pronounText[j].getText().toLowerCase().equals("je"))
							if(	eTest.toLowerCase().charAt(0)=='a' || eTest.toLowerCase().charAt(0)=='e'
								|| eTest.toLowerCase().charAt(0)=='i'
								|| eTest.toLowerCase().charAt(0)=='o'
								|| eTest.toLowerCase().charAt(0)=='u'
								)
								sVerbForm="j'"+verb+sColRules[j];
						}
					gridText[i][j].setText(sVerbForm);
					}
				ruleStrength[i]=strength;
				}
			s=rulesBuffer.readLine();
		}
		rulesBuffer.close();
	}
	/* pick a rules file */
	void loadRules()
		{
		JFileChooser fc=fcr;
		BSRFileFilter filter=new BSRFileFilter();
		
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.addChoosableFileFilter(filter);
		if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
			{
			File newFile=fc.getSelectedFile();
			try
				{
				rulesFile=newFile.getPath();
				String f=newFile.getName();
				String g=f.substring(0,f.length()-ruleExtension.length());
				rulesName.setText(g);
				ruleButton.setEnabled(true);
				}
			catch	( Exception c)	{	c.printStackTrace();	}
			}
		}

	/**
	 * Writes getData() as a serialized object, a different format from the one-value-per-line text
	 * that loadFile reads.
	 */
	void saveFile(FileOutputStream outputFile) throws IOException
		{
		ObjectOutputStream out=new ObjectOutputStream(outputFile);
		out.writeObject(getData());
		out.close();
		}

	/**
	 * Parses a text file and puts it on the screen. The reader stays open for the caller, which
	 * initGui needs in order to read two more lines after the data.
	 */
	void loadFile(BufferedReader inputs) throws IOException
		{
		putData(getData(inputs));
		}
	
	/**
	 * Empties answers, verbs and categories; boats, texts, rules and game settings stay.
	 */
	private void clearGrid()
		{
		for	(int i=0; i<maxRows; i++)
			for (int j=0;j<maxColumns;j++)
				gridText[i][j].setText("");
		for(int i=0;i<verbText.length;i++)
			verbText[i].setText("");
		for(int i=0;i<pronounText.length;i++)
			pronounText[i].setText("");
		}
	// java.awt.event.ActionListener implementation
	public void actionPerformed(java.awt.event.ActionEvent event)
		{
		String actionCommand = event.getActionCommand();
		if(actionCommand == clearAll.getText())
			{
	    	clearGrid();
	    	return;
			}
		if(actionCommand == ruleEditButton.getText())
			{
	    	editRules();
	    	saveDefaults();
	    	return;
			}
		if(actionCommand == pictureButton.getText())
			{
			makePicture();
	    	return;
			}
		if(actionCommand == resumeButton.getText ())
			{
	    	restartServer();
	    	return;
			}
		if(actionCommand == ruleChange.getText ())
			{
	    	loadRules();
	    	saveDefaults();
	    	return;
			}
		if(actionCommand == ruleButton.getText ())
			{
				try{
		    	applyRules();
					}
				catch(IOException ex)
					{
					ex.printStackTrace();
					}
	    	return;
			}
		if(actionCommand == loadButton.getText ())
			{
			BSFileFilter filter=new BSFileFilter();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.addChoosableFileFilter(filter);
			if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
				{
				File newFile=fc.getSelectedFile();
				try
					{
					FileReader fileInput=new FileReader(newFile);
					loadFile(new BufferedReader(fileInput));
					fileInput.close();
					saveDefaults();
					}
				catch(IOException exception)
					{
					exception.printStackTrace();
					}
				}
			return;
			}
		if(actionCommand == saveButton.getText())
			{
	    	BSFileFilter filter= new BSFileFilter();
	    	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    	fc.addChoosableFileFilter(filter);
	    	if(fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
	    		{
	    		File newFile=fc.getSelectedFile();
	    		try
	    			{
	    			String name=newFile.getName();
	    			String extPath=newFile.getAbsolutePath(); // ensure we use absolute path
	    			// "game" is saved as "game.rm1", while "game.rm1" is kept as typed.
	    			if(name.indexOf(ColoursExtension)<1)
	    				extPath+=ColoursExtension;
	
	    			FileOutputStream outputFile=new FileOutputStream(extPath);
	    			// Saved files use mode 1, the same line format that loadFile and the defaults
	    			// file use.
	    			sendData(new OutputStreamWriter(outputFile), 1);
	    			outputFile.close();
		    		saveDefaults();
	    			}
	    		catch	(Exception exception)
	    			{
	    			exception.printStackTrace();
	    			}
	    		}
			return;
			}
		}	

	// starting of applet
	public void init()
		{
		allPanel= new JPanel();
		allPanel.add(new JLabel(" starting "));
		add(allPanel);
		allPanel.revalidate();
		setVisible(true);
		}
	public void start()
		{
		// The GUI is built once: a browser that starts the applet again, on a revisit, shows it as
		// it was.
		if(logData!=null)
			return;
		allPanel.removeAll();
		initGui();
		}

	/**
	 * Main method used to start from command-line
	 */
    public static void main(String[] args)
        {
		  final Main main=new Main();
        main.init();
        main.start();
        final JFrame f = new JFrame();
        f.add(main);
        f.pack();
        f.setVisible(true);
        
        // Closing the window runs stopNow, which calls System.exit here, so the two lines after it
        // are not reached.
        f.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent windowEvent){
            	main.stopNow();
               f.dispose();
               System.exit(0);
            }
        });
    	}


	/**
	 * Reads a class-path resource into one byte array sized by available() and lets the toolkit
	 * decode it; any failure, including a missing resource, prints a trace and gives null.
	 * Wrapping the result in ImageIcon waits for the toolkit image to finish loading before it is
	 * returned.
	 */
	public Image loadImage(String name)
	    {
    	Image icon = null;
		try {	/* produce an image from a resource stream */
			InputStream stream=getClass().getResourceAsStream(name);
    		BufferedInputStream inputer= new BufferedInputStream(stream);
      	    byte[] imageData;
      	    imageData=new byte[stream.available()];
    		int count=inputer.read(imageData,0,stream.available());
    		inputer.close();
    		icon= Toolkit.getDefaultToolkit().createImage(imageData,0,count);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (icon != null)
			return new ImageIcon(icon).getImage();
		return null;
	    }
	/**
	 * One verb card plus one card per grid column on each row, 8 × 7 = 56 cards.
	 */
	int cardRows=maxRows;
	int cardColumns=maxColumns+1;	// the verb, then its forms
	BufferedImage onePage;
	JLabel progress;
	/**
	 * makeTransparentText recolours pixels of exactly this colour in a card picture.
	 */
	Color transPink= new Color(255,0,255);
	String dirname="files/";
    /**
     * Page image width in pixels; the height is width × 1.4142, so each page is 2000 by 2828.
     */
    int paperWidth=2000;
    boolean landscape=true;
	Color textColour,shadowColour;
	/**
	 * makePictures sets this again on each run from the Landscape box.
	 */
	double ratio=1.4142;	// for A5 this is ratio = 1.4142 and card height is largest dimension
	Font myFont;
	FontMetrics fontMetrics;
	{
	textColour= new Color(5,1,5);	// use black to mutate card into other colour
	shadowColour=new Color(125,120,125);
	}
	/**
	 * Page and card images come from the default screen configuration, so their pixel format
	 * follows the display.
	 */
	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice device = env.getDefaultScreenDevice();
	GraphicsConfiguration config = device.getDefaultConfiguration();	
	/**
	 * Runs on its own thread. It lays all 56 front cards onto page images, then 56 backs, writes
	 * each page as s_N.png or s_back_N.png, and finally hides the wait dialog.
	 */
	void makePictures(String s)
		{
		progress.setText("starting....");
		double sAcross;
		
		// The first character of "6 across" minus '0' gives 6.
		sAcross=((String) acrossSelector.getSelectedItem()).charAt(0)-'0';
		landscape=landscapeButton.isSelected();
		if(landscape)
		    {
		    ratio=1.0/1.4142;
		    }
		else
		    {
		    ratio=1.4142;
		    }
		// Each card is drawn at 420 pixels high and ratio × 420 wide, which after the int casts is
		// 593 by 420 with Landscape clear and 296 by 420 with it ticked; it is then scaled into
		// its slot on the page.
		double drawnHeight=420.0;
		double drawnWidth=ratio*drawnHeight;
		Image[] cardFront=new Image[cardRows];
		for(int i=0;i<cardRows;i++)
		    {
		    if(landscape)
				cardFront[i]=loadImage(dirname+"lcard"+	i+".png");
		    else
				cardFront[i]=loadImage(dirname+"card"+i+".png");
		    }
		/* variables describing the document we are writing: */
		double pwidth=paperWidth;
		double pheight=paperWidth*1.4142;
		double gapFactor=0.1;		// gap between cards, relative to card width
		double marginFactor=0.3;
		// The card width lets n cards, n−1 gaps of 0.1 card and two 0.3 margins fill the page: for
		// 6 across, 2000/(6+0.6+0.5)=2000/7.1≈281.7, with a gap of about 28.2. Card height is
		// width × ratio, about 398.4 in portrait.
		double cWidth=pwidth/(sAcross+(marginFactor*2+gapFactor*(sAcross-1)));
		double cHeight=cWidth*ratio;
		double gap=gapFactor*cWidth;
		
		onePage=config.createCompatibleImage((int) pwidth,(int) pheight,Transparency.BITMASK);
		Graphics2D g=onePage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		double nx=gap;
		double ny=gap;
		int pageNumber=1;
		// 8 rows × 7 columns = 56 cards. Column 0 is the verb and columns 1 to 6 show grid columns
		// 0 to 5.
		for (int iCard=0;iCard<cardRows*cardColumns;iCard++) // the first column of each row is the verb, the rest are grid answers
		    {
		    progress.setText("Processing front "+iCard+"....");
		    int i=iCard/cardColumns;
		    int j=iCard%cardColumns;
		    // A card that would pass the right edge minus one gap starts a new row. With 6 across,
		    // the seventh card would start near 28.2+6×309.9≈1887 and end near 2169, so six fit
		    // per row.
		    if(nx+cWidth>pwidth-gap)
		    	{
		    	nx=gap;
		    	ny=ny+cHeight+gap;
		    	}
		    // A card that would pass the bottom writes the finished page and starts a fresh one.
		    // With 6 across in portrait, six rows of six fit, so 36 cards go on page 1 and 20 on
		    // page 2.
		    if(ny+cHeight>pheight-gap)
		    	{
		    	//write the page out, start a new one
		    	try {
					File imageFile = new File(s+"_"+pageNumber+".png");
					ImageIO.write(onePage, "png", imageFile);
					pageNumber++;
				    } catch (Exception e) {
		                e.printStackTrace();
		            }
		    	ny=gap;
		    	onePage=config.createCompatibleImage((int) pwidth,(int) pheight,Transparency.BITMASK);
				g=onePage.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		    	
		    	}
		    // Column 0 takes the verb, and column j takes grid cell [i][j−1]; every card in row i
		    // uses card picture i.
		    String myString=verbText[i].getText();
		    if(j>0)
		    	myString=gridText[i][j-1].getText();
			BufferedImage newImage=makeTransparentText(transPink,cardFront[i],myString,(int) drawnWidth,(int) drawnHeight);
			// Src replaces the page pixels with the card's, transparency included, instead of
			// blending.
			g.setComposite(AlphaComposite.Src);
			g.drawImage(newImage,(int) nx, (int) ny,(int)cWidth,(int)cHeight,null);
		    nx+=cWidth+gap;
		    }
		// The last, partly filled page is written whenever any card was placed on it; after any
		// card nx is past the gap.
		if((nx>gap) || (ny>gap))
			{
			try {
				File imageFile = new File(s+"_"+pageNumber+".png");
						ImageIO.write(onePage, "png", imageFile);
			    } catch (Exception e) {
	            e.printStackTrace();
	        }
			}
		double bx=gap;
		double by=gap;
		// process all the back cards one after the other
		Image cardBack;
		// One back image with empty text is made once and drawn into every slot, in the same
		// positions the fronts used.
		if(landscape)
			cardBack=loadImage(dirname+"lcardback.png");
		else
			cardBack=loadImage(dirname+"cardback.png");
		BufferedImage newImage=makeTransparentText(transPink,cardBack,"",(int) drawnWidth,(int) drawnHeight);
		pageNumber=1;
		for (int iCard=0;iCard<cardRows*cardColumns;iCard++)
			{
		    int i=iCard/cardColumns;
		    int j=iCard%cardColumns;
			progress.setText("Processing back "+iCard+"....");
		    if(bx+cWidth>pwidth-gap)
		    	{
		    	bx=gap;
		    	by=by+cHeight+gap;
		    	}
		    if(by+cHeight>pheight-gap)
		    	{
		    	//write the page out, start a new one
		    	try {
					File imageFile = new File(s+"_back_"+pageNumber+".png");
					ImageIO.write(onePage, "png", imageFile);
					pageNumber++;
				    } catch (Exception e) {
		                e.printStackTrace();
		            }
		    	by=gap;
		    	onePage=config.createCompatibleImage((int) pwidth,(int) pheight,Transparency.BITMASK);
				g=onePage.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);		    	
		    	}
			g.setComposite(AlphaComposite.Src);
			g.drawImage(newImage,(int) bx, (int) by,(int)cWidth,(int)cHeight,null);
		    bx+=cWidth+gap;		
			}
		if((bx>gap) || (by>gap))
			{
			try {
				File imageFile = new File(s+"_back_"+pageNumber+".png");
						ImageIO.write(onePage, "png", imageFile);
			    } catch (Exception e) {
	            e.printStackTrace();
	        }
			}
		// Hiding the modal dialog lets makePicture's setVisible call on the event thread return.
		waitDialog.setVisible(false);
		}
		
		
	/**
	 * Walks up the parent containers to the first Frame; it returns null when there is none, and
	 * the wait dialog then has no owner.
	 */
	private Frame findParentFrame()
	    {
	    Container parent=this;
	    Frame aFrame=null;
	    while(parent!=null)
	    	{
	    	if(parent instanceof Frame)
	    		{
	    		aFrame= (Frame)parent;
	    		break;
	    		}
	    	parent=parent.getParent();
	    	}
	    return aFrame;
	    }

	
    /**
     * Asks for a base file name, "default" when cancelled, which resolves against the working
     * directory. It strips a .png ending, starts makePictures on a new thread and then blocks on a
     * modal progress dialog until that thread hides it.
     */
    void makePicture()
        {
    	progress=new JLabel("Starting to process graphics files");
    	PNGFileFilter filter=new PNGFileFilter();		// this is just for files
    	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	fc.addChoosableFileFilter(filter);
		String fileName= "default";
    	if(fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION)
    		{
    		File newFile=fc.getSelectedFile();
    		try
    			{
    			String name=newFile.getName();
    			fileName=newFile.getAbsolutePath();
    			// strip the extension, the page number and extension are added later
    			if(fileName.indexOf(".png")>=1)
    				{
    				fileName=fileName.substring(0,fileName.indexOf(".png"));
    				}
    			}
    		catch (Exception exception)
    			{
    			exception.printStackTrace();
    			}
    		}
    		final String s=fileName;	// final for the thread
    	Runnable r=new Runnable()	// make the pictures while the dialog shows progress
    		{
    		public void run()
    			{
    			makePictures(s);
    			}
    		};
    	Thread t=new Thread(r);
    	t.start();
    	progress.setPreferredSize(new Dimension(200,40));
    	Frame aFrame= findParentFrame();
    	waitDialog=new Dialog(aFrame);
    	waitDialog.setLocationRelativeTo(aFrame);
    	waitDialog.add(progress);
    	waitDialog.setModal(true);
    	waitDialog.pack();
    	waitDialog.setVisible(true);
    	}
    	Dialog waitDialog;
/**
 * Prints onePage, the last page image made, as a one-page Book at 300 dpi once the print dialog is
 * accepted. Cancelling prints nothing, and print errors are dropped.
 */
void printpage()
   	{
   	PrinterJob printJob=PrinterJob.getPrinterJob();
	PageFormat pageFormat= printJob.defaultPage();
    PrinterResolution resolution = new PrinterResolution(300,300, PrinterResolution.DPI);
	HashPrintRequestAttributeSet attr= new HashPrintRequestAttributeSet();
	attr.add(resolution);
	Book book= new Book();
	book.append(this,pageFormat);
	printJob.setPageable(book);
	if(printJob.printDialog())
		try {
			printJob.print(attr);
			} 
		catch(Exception ex)
			{
			}
	}
   	/**
   	 * Moves the origin to the imageable area and scales the image to fit it with its shape kept. A
   	 * 2000×2828 image on a 468 by 648 area gives min(0.234, 0.229)=0.229.
   	 */
   	public int print(Graphics g, PageFormat pf, int page)
   		{
   		try	{
			BufferedImage im=onePage;
  			Graphics2D g2=(Graphics2D) g;
 			g2.translate(pf.getImageableX(), pf.getImageableY());	// just put the image at 0,0 then scale it
			AffineTransform at= new AffineTransform();
			at.translate(0,0);
   		// scale it so that it fits the imageable area
  			double scale=Math.min(pf.getImageableWidth()/im.getWidth(),pf.getImageableHeight()/im.getHeight());
			at.scale(scale,scale);
			g2.drawRenderedImage(im, at);
   			}
   		catch(Exception ex)
   			{
   			ex.printStackTrace();
   			}
		// The Book holds one page, so only page 0 is requested.
		return PAGE_EXISTS;
	    }
	/* draws the card picture, recolours the transparent pink and writes the text with a shadow */
	 public BufferedImage makeTransparentText(Color mCol,Image picture,String text,int w,int h)
		 {
		 int fontSize=80+5;
		 int x=40;
		 int y=0;
		 // Each card gets its own compatible image so it can be scaled onto the page afterwards.
		 BufferedImage newImage=config.createCompatibleImage(w, h, Transparency.BITMASK);
		 Graphics2D g=newImage.createGraphics();
		 g.setComposite(AlphaComposite.Src);
		 g.drawImage(picture,0,y,w,h,null);
		 int nx=w;
		 int ny=h;
		 int textHeight=0;
		 int tdiff=0;
		 // shrink the font until the text fits the card
		 while((nx>w*12/16 || textHeight>h*14/16) && fontSize>6)
		 	{
		 	fontSize--;
			myFont=new Font("Comic Sans MS",Font.PLAIN, fontSize);
			g.setFont(myFont);
			fontMetrics=g.getFontMetrics();
			nx=fontMetrics.stringWidth(text);
			textHeight=fontMetrics.getHeight();
			tdiff=fontMetrics.getAscent()/4;
			ny=h/2+tdiff;
		 	}
		 // x centres the final text width: a 300-pixel text on a 593-pixel card starts at
		 // (593−300)/2=146.
		 x=(w-nx)/2;
		 y=ny+4;
		 for(int k=0;k<newImage.getHeight();k++)
		     {
		     for(int l=0;l<newImage.getWidth();l++)
		 	 	{
			 if(newImage.getRGB(l,k)==mCol.getRGB())
			     {
			     newImage.setRGB(l,k,0x8F1C1C);
			     }
			 }
		     g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		     // now lay a shadow
		     g.setColor(shadowColour);
		     g.drawString(text,x+2,y+2);
		     g.setColor(textColour);
			 g.drawString(text,x,y);
		     g.dispose();
		     }
		 return newImage;
		 }
}
