import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Polls the log every 2.5 seconds on its own thread by asking the parent to fetch it. Fetch errors
 * are dropped and the next poll simply tries again.
 */
public class NewLogReader extends Thread
{
	boolean running=true;
	
	HasLog parent;
	
	public void run ()
    {	
    	// Reset on entry, so only an end() made after the loop has started will stop it.
    	running=true;
      	while (running)
      	{
      		execute();
      		try
      		{
      			// An interrupt only cuts this wait short; the loop goes on until end() clears
      			// running.
      			Thread.sleep (2500); 			
      		}
      		catch (InterruptedException e) {};
      	}
    }
    
    public synchronized void end ()
    {
    	running=false;
    }
    
    /**
     * Synchronized so a poll from this thread and one started by changeFileName never run at the
     * same time.
     */
    public synchronized void  execute ()
    {
    	
    	
    	//get the parent to fetch the new log
    	try
    	{
    		parent.getLog(filename);
    	}
    	catch (IOException E)
    	{}
    	
    	
    }
    
	
	String filename;
	 String serverName;
	public  NewLogReader(String _filename, HasLog _parent,String _serverName)
	{
		serverName=_serverName;
		filename=_filename;
		allFilters=new String[0];
		parent=_parent;
	    // Polling starts at once. Every field the thread reads is set above or by its initializer.
	    this.start();
	}
	
	public synchronized void changeFileName(String _filename)
	{
		filename=_filename;
		// A new file starts with no filters and is read from its start, with none of the old
		// file's text; lastFilter null rebuilds the output even when the new file is empty. The
		// first poll then runs on the caller's thread instead of waiting for the timer.
		lastCount="-1";
		allFilters = new String[0];
		lastPos=0;
		dataBuffer="";
		unFilteredOutput="";
		lastFilter=null;
		
		
        	execute();
	}


	
	
	
	String lastFilter="";
	
	String lastCount="";

	String unFilteredOutput="";
	String lastOutput="";
	int maxID=0;
	String [] allID = new String[0];
	/**
	 * Holds at most 2048 names first seen in one getLog pass. nameCount goes back to zero on every
	 * pass.
	 */
	String [] nameFilters = new String[2048];
	int nameCount=0;
	
	
	/**
	 * Returns the 1-based index of ID as a string and adds IDs not seen before. For example, "a"
	 * gives "1", then "b" gives "2", then "a" again gives "1". Only a new ID registers a name
	 * filter and notifies the parent.
	 */
	String findID(String ID,String name)
	{
	
		for (int i=0;i<maxID;i++)
		{
			if (ID.equals(allID[i]))
			{
			//found!
			return ""+(i+1);
			}
		}
	//if not, make a new one and index it
	
	    String [] allID_=new String[(maxID+1)];
		for (int i=0;i<maxID;i++)
		{
			allID_[i]=allID[i];
		}
		allID_[maxID]=ID;
		maxID++;
		allID = allID_;
		
		nameFilters[nameCount++]="("+maxID+") "+name;
		
		parent.nameAdded(maxID,name);
		
		return ""+maxID;
				
	}
	
	
	
	/**
	 * Returns only the lines that contain filter, ignoring case. When the server has nothing new
	 * and the filter is unchanged, the cached output is returned without parsing.
	 */
	String getLog(String _unused, String _filename, String filter) throws IOException
	{
		
				//the output is rebuilt even without new data when the filter has changed
				boolean newdata=!filter.equals(lastFilter);
				
				String logText=getLogText(_filename,newdata);
				
				
				if (logText==null)
				{
					return lastOutput;
				}
				
				// getLogText returns the whole accumulated buffer, so each pass parses every line
				// again. Only IDs new to this pass land in nameFilters.
				nameCount=0;
				
				
			
				if (logText.length()>1)
				{
					//first apply ID indirection to names and check for exclamations and update namefilters
					unFilteredOutput="";
					Scanner scan = new Scanner(logText).useDelimiter("\n"); 
					while (scan.hasNext())
					{
						String line = scan.next();
						// Each line needs an ID, then "$", then a name before ":". For example,
						// "7$bob:hi" gives ID "7", name "bob" and message "bob:hi", so the line
						// becomes "(1) bob:hi" if 7 is the first ID. Any other line, such as a
						// blank one, is no log entry and is left out.
						if (!line.matches("[^$:]+[$].+"))
							continue;
						Scanner scan2 = new Scanner(line).useDelimiter("[$:]");
						
						String ID=findID(scan2.next(),scan2.next());
						
						// the message is all that follows the first "$", a "$" in it included
						String message = line.substring(line.indexOf('$')+1);
						String all ="("+ID+") "+message;
						
						//check for exclamation points
						Scanner scan4 = new Scanner(all).useDelimiter("[: ]");
						while (scan4.hasNext())
						{
							String next = scan4.next();
							if (next.endsWith("!"))
							{
									addToFilters(next);
							}
						}
						
						
						unFilteredOutput+=all+"\n";
						
					}
				
					
					//add namefilters to the main filters
					
					String[] newFilters=new String[nameCount+allFilters.length];
					int oldLength=allFilters.length;
					for (int i=0;i<allFilters.length;i++)
					{
						newFilters[i]=allFilters[i];
					}
					for (int i=oldLength;i<nameCount+allFilters.length;i++)
					{
						newFilters[i]=nameFilters[i-oldLength];
					}
					allFilters=newFilters;
					
					

				}
				
				
			
				String output="";
				Scanner scan = new Scanner(unFilteredOutput).useDelimiter("\n"); 
				while (scan.hasNext())
				{
					String nextLine = scan.next();
					// An empty filter matches every line.
					if (nextLine.toLowerCase().indexOf(filter.toLowerCase()) > -1)
					{
						output+=nextLine+"\n";
						
						
					}
					
				}
				
			
				
				lastFilter=filter;
				lastOutput=output;
				return output;
		 }	
	
	String dataBuffer="";
	
	
	int lastPos=0;
	
	/**
	 * POSTs the file name and lastPos so the server only sends what comes after that position.
	 * Returns null when no whole line came back and the filter is unchanged; otherwise it returns the
	 * whole buffer so far.
	 */
	String getLogText(String _filename, boolean newData) throws IOException
	{
		int cnt=0;
		String newLines="";
		
		try {
		
			URL url = new URL(serverName+"php-bin/readlog.php");
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
				
		        connection.setDoInput(true);
		        connection.setDoOutput(true);
		        connection.setUseCaches(false);
		        connection.setRequestProperty("Content-Type" ,"application/x-www-form-urlencoded");
		        connection.setRequestMethod("POST");
		        //Send the command to the server
		        
		        OutputStream outStream = connection.getOutputStream();
		        OutputStreamWriter out = new OutputStreamWriter(outStream);
		        String content = "file=" + _filename+"&pos="+lastPos; //send the data to the server
		        out.write(content);   
		        out.flush();
			
			
			//ok, now read them in
			String someData;
			try (InputStream in = connection.getInputStream())
			{
				someData = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			// Only whole lines are taken, and every character of them counts, "\r" included: a
			// last line that is not yet ended is read again, whole, by a later poll. For example,
			// "ab\r\ncd" adds 4 to lastPos and gives "ab\n".
			cnt = someData.lastIndexOf('\n')+1;
			//nothing new and no reason to rebuild the output
			if (cnt==0 && !newData)
				return null;
			newLines=someData.substring(0,cnt).replace("\r","");
			}catch (MalformedURLException E)
		{
				// A bad server address is reported as a plain IOException, which execute ignores.
				throw new IOException();
		}
		// lastPos moves on only after the full response has been read.
		lastPos+=cnt;
		dataBuffer+=newLines;		
		
		return dataBuffer;
		}
	
	String [] allFilters;
	
	public String [] getFilters()
	{
		return allFilters;
	}

	private void addToFilters(String newFilter)
	{
		// Linear scan keeps each filter only once. The array grows by one slot per new filter.
		for (int i=0;i<allFilters.length;i++)
		{
			if (newFilter.equals(allFilters[i]))
			{
				//already present
				
				return;
			}
		}
		
		//ok, we need to make a new one
		
		String[] bigger=new String[allFilters.length+1];
		for (int i=0;i<allFilters.length;i++)
		{
			bigger[i]=allFilters[i];
		}
		bigger[allFilters.length]=newFilter;
		allFilters=bigger;
		
	}
		

    /**
     * Reads the whole text at a URL and ends every line with "\n".
     */
    String readTextFile(String fName) throws IOException
    {
		String desc="";	
		try {
			URL u;
			
			u = new URL(fName);
				
			URLConnection uc = u.openConnection();
			uc.setDoInput(true);
		    uc.setUseCaches(false);
			
				
				InputStreamReader  asr = new InputStreamReader(uc.getInputStream());
				BufferedReader bf = new BufferedReader(asr);
				String nextLine = bf.readLine();
				while (nextLine!=null)
				{
					desc+=nextLine+"\n";
					nextLine = bf.readLine();
		   		}
				asr.close();
			    return desc;	
		}
		catch (MalformedURLException t)
		{
			throw new IOException();
		}
	}

}
