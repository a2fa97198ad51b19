/*
 * Edits a table of rules, each made of an ending, a suffix flag and one form for each
 * pronounsEntry column, and saves it to or loads it from a line-based rules file. The table model
 * reads and writes the panel's allWords and suffixes arrays directly. Column 1 maps to suffixes,
 * and later columns shift down one into allWords. resize is the only place those arrays are
 * replaced, and the table shows no rows until it first runs. saveFile and loadRules share one
 * format: two yes/no lines, the accents line, the pronoun lines, then each rule's ending followed
 * by its forms.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class Rules extends JPanel 
                          implements ActionListener {
  
String [] headings={"ending","suffix?","1st","2nd","3rd","1st plural","2nd plural","3rd plural"};
Main parent;
JTable table;
JScrollPane tablePane ;
        
    /**
     * Each rule holds maxArity forms. An allWords row has gridSize = maxArity+1 cells, with cell 0
     * the ending, while the table shows maxArity+2 columns because the suffix flag takes column 1.
     */
    int maxArity=Main.maxColumns;

    /**
     * maxSize is the row count of allWords, suffixes and the table. It starts at 0, so these
     * arrays stay empty until resize grows them.
     */
    int maxSize=0;
    int gridSize=maxArity+1;

    String[][] allWords=new String[maxSize][gridSize]; 
                                      
    JTextField  accentsText=new JTextField("áàâäçéèêëîïôúùûü");
    JTextField [] pronounsEntry=new JTextField[maxArity];
                                        
    JCheckBox pronounsBox = new JCheckBox("Use pronouns");
    JCheckBox shortBox = new JCheckBox("use j' ");
                          
    JButton updateButton    = new JButton("Add Space");
    JButton saveButton = new JButton("Save as File");
    JButton cancelButton = new JButton("Return (don't save)");
    JButton resetButton = new JButton("Blank all rules");
                                         
    JPanel topPanel=new JPanel();              	
	JPanel buttonPanel=new JPanel();
    JPanel gridPanel=new JPanel();
    //used to scroll
    JScrollPane gridPane= new JScrollPane(gridPanel,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	                                         
	Boolean[] suffixes=new Boolean[maxSize];
	
	String columnNames[]={"ending","suffix","1st","2nd","3rd","1st plural","2nd plural","3rd plural"};

	
   public Rules(Main _parent) {
       super(new GridLayout(1, 0));
       parent=_parent;
       
   
      
       topPanel.setLayout(new GridLayout(1,headings.length));
       // Blank labels fill the cells left of the title so the pronoun fields line up over the last
       // maxArity table columns; for example 8 headings and maxArity 6 give 1 blank, the title,
       // then 6 fields.
       for (int i=0;i < headings.length-maxArity-1;i++)
       {
       		topPanel.add(new JLabel(""));
       }
       
      topPanel.add(new JLabel(parent.pronounTitle));
      for (int i=0;i <maxArity;i++)
      {
      		pronounsEntry[i]=new JTextField("");
      		topPanel.add(pronounsEntry[i]);
      }
      
                                   
    buttonPanel.setLayout(new GridLayout(2,3));
    
    buttonPanel.add(saveButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(resetButton);
    JLabel accentsLabel = new JLabel(parent.accentsTitle);
    accentsLabel.setHorizontalTextPosition(JLabel.RIGHT);
    buttonPanel.add(shortBox);
    
    buttonPanel.add(accentsLabel);
    buttonPanel.add(accentsText);
    buttonPanel.add(new JLabel(""));
    buttonPanel.add(pronounsBox);
    
    saveButton.addActionListener(this);
    cancelButton.addActionListener(this);
    updateButton.addActionListener(this);
    resetButton.addActionListener(this);
    setVisible(true);                   
                                         
                                         
                                         
                                         
                                         
                                         
	table = new JTable(new MyTableModel(this));
	table.setFont(new Font( "Helvetica", Font.PLAIN, 12));
	table.setRowHeight(12+4);
	
	
    table.setPreferredScrollableViewportSize(new Dimension(700, 570));
    table.setFillsViewportHeight(true);

	
      ((DefaultCellEditor)table.getDefaultEditor(String.class)).setClickCountToStart(1);   
		
	
    tablePane = new JScrollPane(table);
      
     // Only the table is added here; resize later replaces this with the top, button and table
     // panels in a BorderLayout.
     add(tablePane);
  }

 
  
  public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        // Buttons are told apart by their label text. Reset drops every row, then adds 10 blank
        // ones. An open editor is stopped first, so its value is stored before the rows are
        // discarded rather than after.
        if (s==resetButton.getText())
        {
        	if (table.getCellEditor() != null) {
        table.getCellEditor().stopCellEditing();
    	}
        	resize(0);
        	resize(10);
        
        }
        if (s== saveButton.getText()) {
            if ( table.getCellEditor()!=null)
          table.getCellEditor().stopCellEditing();
          // Stopping the editor commits a half-typed cell. If the editor refuses to stop, the
          // table is still editing and nothing is saved.
          if (!table.isEditing())
          saveRules();
            return;
       }
        if (s==updateButton.getText()) {
        	resize(maxSize+16);
        	return;
                   }
       if (s==cancelButton.getText()) {
            parent.stopRules();
            return;
        }
  	}
  	
	
    static class MyTableModel extends AbstractTableModel {
        int rowValue;
        private final Rules rules;
 
        MyTableModel(Rules _rules) {
            rules=_rules;
            rowValue=0;
        }

        public int getColumnCount() {
            return (rules.maxArity+2);
        }
 
        public int getRowCount() {
            return (rules.maxSize);
        }
 
        public String getColumnName(int col) {
            return rules.columnNames[col];
	    }
        /**
         * Column 1 is the suffix flag. Columns above 1 step back one to reach allWords, so column
         * 2 reads allWords[row][1], while column 0 reads the ending in allWords[row][0].
         */
        public Object getValueAt(int row, int col) {
        	if (col ==  1)
        	{
				return rules.suffixes[row];
			}
			else if (col >1)
			{
				col--;
			}
				
		return rules.allWords[row][col];
		
        }
 
        /*
         * JTable uses this method to determine the default renderer/
         * editor for each cell.  If we didn't implement this method,
         * then the suffix column would contain text ("true"/"false"),
         * rather than a check box.
         */
       
        public Class getColumnClass(int c) {
       	
            // The class comes from row 0, so the suffix column gets a check box because row 0
            // holds a Boolean. This needs at least one row whose cells are not null.
            return getValueAt(0, c).getClass();
            
        }

       
        public boolean isCellEditable(int row, int col) {
            return true ;
        }
    

        public void setValueAt(Object value, int row, int col) {
            // Editing the last row first adds 5 blank rows, so a blank row stays below the one
            // being filled; with 10 rows, an edit in row 9 grows the table to 15.
            if (row== rules.maxSize-1)
            {
            	rules.resize(rules.maxSize+5);
            }
            
            fireTableCellUpdated(row, col);
             if (col == 1)
            {
            rules.suffixes[row]=(Boolean)value;
            }
            else 
            {
            if (col >1)
			{
				col--;
			}
			rules.allWords[row][col]=(String)value;
            }
		rules.doLayout();
		rules.revalidate();
		rules.repaint();
        }
        
       
	}
	
	/**
	 * Writes the format loadRules reads. It writes the pronoun box and the short box as yes/no
	 * lines, then the accents text and maxArity pronoun lines. Then, for each row with a non-empty
	 * ending, it writes the ending with a leading _ when it is a suffix, followed by its forms;
	 * ending er flagged as a suffix is written as _er. Closing the writer also closes out.
	 */
	void saveFile(FileOutputStream out) throws IOException
	{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out)); 
		
		if (pronounsBox.isSelected())
		{
			bw.write("yes\n");
		}
		else
		{
			bw.write("no\n");
		}
		
		if (shortBox.isSelected())
		{
			bw.write("yes\n");
		}
		else
		{
			bw.write("no\n");
		}
		
		bw.write(accentsText.getText()+"\n");
		
		for (int i=0;i<maxArity;i++)
		{
			
			bw.write(pronounsEntry[i].getText()+"\n");
		}
		
		for (int i=0;i<maxSize;i++)
		{
			if (allWords[i][0]!=null)
			{
			if (allWords[i][0].length()> 0)
			{
				if (suffixes[i]==Boolean.TRUE)
				{
					bw.write("_"+allWords[i][0]+"\n");
				}
				else
				{
					bw.write(allWords[i][0]+"\n");
				}
			
				// gridSize-1 form lines follow each ending, matching the maxArity lines loadRules
				// reads back for each rule.
				for (int j=1;j<gridSize;j++)
				{
				bw.write(allWords[i][j]+"\n");
				}
			}
			}
		}
		bw.close();
	
	}
	
	
	void saveRules() 
	{
		 JFileChooser fcr=parent.fcr;
		 BSRFileFilter bsrExtension=new BSRFileFilter();
		fcr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fcr.addChoosableFileFilter(bsrExtension);
		
		int returnVal = fcr.showSaveDialog(this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
   		  File file = fcr.getSelectedFile();
		try
		{
			String fileName=file.getName();
			
		  	String realFileName = file.getAbsolutePath();
			// The extension is added when the name lacks it or starts with it, so french becomes
			// french plus Main.ruleExtension. A name that already holds it later on is kept as is.
			if (fileName.indexOf(Main.ruleExtension) < 1)
			{
				realFileName = realFileName +Main.ruleExtension;
  	}
			file = new File(realFileName);
  
		
			FileOutputStream out = new FileOutputStream(realFileName);
		    saveFile(out);
			parent.rulesFile = file.getPath();
			String chopped = file.getName();
			// Cuts as many characters as the extension has from the end of the name, leaving the
			// rule set's name for the label.
			int ext = chopped.length() - Main.ruleExtension.length();
			chopped = chopped.substring(0,ext);
			parent.rulesName.setText(chopped);
		}
		catch (IOException F) 
		{
			System.out.println(F);
			JOptionPane.showMessageDialog(this, F.toString());
		}
	}
	}
	
	
 /**
  * Replaces allWords and suffixes with arrays of _size rows. Rows below the old maxSize are
  * copied, extra rows get empty strings and FALSE, and rows past _size are dropped, so resize(0)
  * clears everything. The layout is then rebuilt around the top, button and table panels.
  */
 void resize(int _size)
   {
   	String [][] newVals=new String[_size][gridSize];
   	
   	Boolean [] newSuffixes=new Boolean[_size];
   	
  	for (int i=0;i<_size;i++)
    {
    	if (i<maxSize)
    	{
    		newSuffixes[i]=suffixes[i];
    	}
    	else
    	{
    		newSuffixes[i]=Boolean.FALSE;
    		for (int j=0;j<gridSize;j++)
    			newVals[i][j]="";
    	}
    	for (int j=0;j<gridSize;j++)
		{
			if (i<maxSize)
			newVals[i][j]=allWords[i][j];
		}
		
    }
    allWords=newVals;
    maxSize=_size;
    suffixes=newSuffixes;
    
    this.removeAll();
    setLayout(new BorderLayout());
    add(topPanel, BorderLayout.NORTH);
	add(buttonPanel,BorderLayout.SOUTH);
    add(tablePane,BorderLayout.CENTER);
    
    setPreferredSize(new Dimension(720,450));
    
    this.revalidate();
   

   }
  
  void loadRules(String rulesFile) throws IOException
	{
	// Ten blank rows are added before reading, and even a null file name keeps them. Loaded rules
	// then overwrite rows from 0 onward.
	resize(maxSize+10);
  
      	 if (rulesFile == null)
      	 		return;
      	File fR = new File(rulesFile);
		FileReader fdR = new FileReader(fR);
		BufferedReader brR = new BufferedReader(fdR);
		String someLine2 = brR.readLine();
		String someLine;
		
		
		boolean pState=false;
		int cnt=0;
		// Any first or second line other than yes counts as no, in the same order saveFile writes
		// the two boxes.
		if (someLine2.equals("yes"))
		{
				pState=true;
		}
		pronounsBox.setSelected(false);
		if (pState)
		{
			pronounsBox.setSelected(true);
		}
		
		someLine2 = brR.readLine();
		boolean sState=false;
		cnt=0;
		if (someLine2.equals("yes"))
		{
				sState=true;
		}
		shortBox.setSelected(false);
		
		if (sState)
		{
			shortBox.setSelected(true);
		}
		
		
		someLine2 = brR.readLine();
		accentsText.setText(someLine2);
		
		//load pronouns
		for (int i=0;i<maxArity;i++)
		{
		someLine2 = brR.readLine();
		pronounsEntry[i].setText(someLine2);
		}
		
     	someLine = brR.readLine();	
     	cnt=0;
     	//now read in the words
     	while ( someLine!= null)
		{
			
	 		suffixes[cnt]=Boolean.FALSE;
	 		// A leading _ marks a suffix and is removed from the ending. The ending line must hold
	 		// at least one character.
	 		if (someLine.charAt(0)=='_')
			{
			 	someLine=someLine.substring(1,someLine.length());
		 		suffixes[cnt]=Boolean.TRUE;
		 	}
			allWords[cnt][0]=someLine;	
		
			for(int i=0;i<maxArity;i++) 
			{		 
		 		allWords[cnt][1+i]=brR.readLine();
			} 
			cnt++;
			// When the next row would be past the end, the arrays grow by half, so 10 rows become
			// 15. maxSize is at least 10 here, so each growth adds rows.
			if (cnt >= maxSize)
			{
				int newSize = maxSize*3/2;
				resize(newSize);
			}
		 	someLine = brR.readLine();	
		} 
		brR.close();
   		 resize(maxSize);
 }

}
