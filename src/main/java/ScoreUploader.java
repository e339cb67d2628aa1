/*
 * Uploads a score by HTTP GET on its own thread: the constructor builds the query once, encoding
 * text fields, and run opens the URL, sends the request and closes the connection, discarding IO
 * errors.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public class ScoreUploader extends Thread {

	private String uploadUrl = "http://www.scoreserver.example/asp/uploadscore.asp";
	private String query = "?";

	public ScoreUploader(String Game_Id, String player_phone, int player_avatar, String player_name,
			long Score) {
		// Avatar and score are numeric, so they go in unencoded.
		query+="Game_Id="+encode(Game_Id)+"&player_phone="+encode(player_phone)+"&player_avatar="+player_avatar+"&player_name="+encode(player_name)+"&Score="+Score;
	}

	// Percent-encodes a query parameter value
	private static String encode(String value) {
		// A null value becomes the literal text null.
		if (value == null) {
			return "null";
		}
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns negative bytes such as -61 into 195, keeping both nibble indexes
			// within 0 to 15.
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append((char) c);
			} else {
				// Each other byte becomes % plus two hex digits, so a space (0x20) becomes %20.
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0x0F));
			}
		}
		return sb.toString();
	}
	
	public void run() {
		ContentConnection connection = null;
		try {
			// Asking for the length sends the request; the response body is never read.
			connection = (ContentConnection) Connector.open(uploadUrl+query);

			if (connection != null) {
				connection.getLength();
			}
		} catch (IOException ioe) {
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ioe) {
				}
			}
		}
	}	
}
