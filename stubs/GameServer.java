/*
 * A plain stand-in for the game site's scripts, so that the editor and the clients can be tried and
 * tested on one machine. It is not the real game server: its state lives in memory and is lost when
 * it stops. Start it with: java stubs/GameServer.java [port]   (8080 when no port is given)
 *
 * It answers by the file name at the end of the path; the folders are ignored. Requests are POSTs
 * whose body holds URL-encoded name=value fields joined by '&'. Every text is kept byte for byte
 * (ISO-8859-1), so that a position counts the characters that the callers read back.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer
{
	HttpServer http;
	// "data:N" a game's data file, "log:N" its log, "lobby:N" its lobby list, "channel:ID" a
	// player channel; each text is lines ending in "\n"
	final Map<String,StringBuilder> texts=new HashMap<>();
	int lastGame=999;
	int lastPlayer=5000;

	public static GameServer start(int port) throws IOException
	{
		GameServer state=new GameServer();
		state.http=HttpServer.create(new InetSocketAddress("localhost", port), 0);
		state.http.createContext("/", state::handle);
		state.http.setExecutor(Executors.newCachedThreadPool());
		state.http.start();
		return state;
	}

	public static void main(String[] args) throws IOException
	{
		int port=args.length>0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("Stand-in game server on http://localhost:"+port+"/");
	}

	void handle(HttpExchange exchange) throws IOException
	{
		String path=exchange.getRequestURI().getPath();
		String file=path.substring(path.lastIndexOf('/')+1);
		Map<String,String> fields=new HashMap<>();
		for(String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
			{
			int equals=field.indexOf('=');
			if(equals>0)
				fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals+1), StandardCharsets.ISO_8859_1));
			}
		String answer=answer(file, fields);
		byte[] body=(answer==null ? "Not found\n" : answer).getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(answer==null ? 404 : 200, body.length==0 ? -1 : body.length);
		try(OutputStream out=exchange.getResponseBody())
			{
			out.write(body);
			}
	}

	synchronized String answer(String file, Map<String,String> f)
	{
		switch(file)
			{
			case "gamesend.pl":
				{
				// the values of the numbered fields, in their order, become the data file
				TreeMap<Integer,String> values=new TreeMap<>();
				for(Map.Entry<String,String> e : f.entrySet())
					if(e.getKey().matches("\\d+"))
						values.put(Integer.parseInt(e.getKey()), e.getValue());
				String number=""+(++lastGame);
				StringBuilder data=text("data:"+number);
				data.append("ColoursClient\n");
				for(String value : values.values())
					data.append(value).append('\n');
				return number+"\n";
				}
			case "readlog.php":
				return from("log:"+f.get("file"), f.get("pos"));
			case "sendlog.php":
				text("log:"+f.get("data")).append(f.get("data1")).append('\n');
				return "OK\n";
			case "getport.pl":
				return (++lastPlayer)+"\n";
			case "addcomm.pl":
				text("lobby:"+f.get("data")).append(f.get("data1")).append('\n');
				return "OK\n";
			case "readcomm.php":
				return from("lobby:"+f.get("data"), "0");
			case "readcomminc.php":
				return from("lobby:"+f.get("data"), f.get("data1"));
			case "startnow.pl":
				fillGroup(f, true);
				return "OK\n";
			case "quitnow.pl":
				fillGroup(f, false);
				return "OK\n";
			case "sendplayer.php":
				{
				StringBuilder channel=text("channel:"+f.get("data"));
				for(int i=1; f.containsKey("data"+i); i++)
					channel.append(f.get("data"+i)).append('\n');
				return "OK\n";
				}
			case "readplayer.php":
				return from("channel:"+f.get("data"), f.get("data1"));
			}
		StringBuilder data=texts.get("data:"+file.replace("data.txt", ""));
		if(file.endsWith("data.txt") && data!=null)
			return data.toString();
		return null;
	}

	StringBuilder text(String name)
	{
		return texts.computeIfAbsent(name, k -> new StringBuilder());
	}

	/** The text from character pos on. */
	String from(String name, String pos)
	{
		StringBuilder text=text(name);
		return text.substring(Math.min(Integer.parseInt(pos), text.length()));
	}

	/**
	 * Fills the lobby group that holds player data1 up to data2 entries: with dummy players
	 * ("0000" and the seat) to start the game now, or with "-1" to break the group up.
	 */
	void fillGroup(Map<String,String> f, boolean dummies)
	{
		StringBuilder lobby=text("lobby:"+f.get("data"));
		String[] ids=lobby.toString().split("\n");
		int size=Integer.parseInt(f.get("data2"));
		int index=-1;
		for(int i=0; i<ids.length; i++)
			if(ids[i].equals(f.get("data1")))
				index=i;
		if(index<0)
			return;
		int first=index-index%size;
		for(int seat=ids.length-first; seat<size; seat++)
			lobby.append(dummies ? "0000"+seat : "-1").append('\n');
	}
}
