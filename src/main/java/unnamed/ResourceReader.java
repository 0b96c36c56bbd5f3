/*
 * Reads tokens from a classpath resource. open fetches the stream, and each readLine call returns
 * the next non-empty token, trimmed, or null once the stream ends, a read fails or nothing is
 * open. close closes the stream and returns false only if closing throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	public InputStream stream;
	public int maxLineLength = 300;
	public final boolean open(String fileName){
		stream = this.getClass().getResourceAsStream(fileName);
		if (stream == null){
		  return false;
		}

		return true;
	}
	
	public final boolean close(){
		if (stream != null){
			try {
				stream.close();
			} catch (IOException ex){
				return false;
			}
		}
		return true;
	}
	private boolean isOpen(){
		if (stream == null){
			return false;
		}
		return true;
	}
	
	/*
	Tab and = end a token as well as a line break, so name=value yields two tokens
	A # starts a comment that runs to the end of the line
	*/
	public final String readLine(){
		String Line = null;
		boolean isComment;
		boolean eof;
		boolean EndOfLine;
		boolean emptyLine;
		int c;
		int length;

		if(!isOpen()){
      return Line;
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
//  #  = 35
//= = 61
//tab = 9
//CR = 13
//LF = 10

		eof = false;
		isComment = false;
		do{
			Line = "";
			length = 0;
			buffer.reset();
			// Every byte read counts toward maxLineLength, including comment text and separators.
			for (int i = 0; i < maxLineLength; i++){
				try {
					c = stream.read();
				} catch (IOException ex) {
					// A read error gives the caller null, the same result as the end of the
					// stream.
					return null;
				}
				if (-1 == c){ // File is over
					eof = true;
					if (length > 0){
						Line = buffer.toString();
					}
					break;
				}

				EndOfLine = false;
				switch(c){
					// The comment flag lasts until CR or LF, so text, tabs and = inside a comment
					// are all skipped.
					case 35 : //#
						isComment = true;
						break;
					// With CRLF endings, the LF ends an empty token, which the outer loop skips.
					case 10: //LF
					case 13: //CR
						isComment = false;
						EndOfLine=true;
						break;
					case 9: //tab
					case 61: //=
						if(isComment) break;
						EndOfLine = true;
						break;
					default:
						if(isComment) break;
						length++;
						buffer.write(c);
				}

				if(EndOfLine){
					if (length > 0){
						Line = buffer.toString();
					}
					break;
				}
			}
			// Line is reset to the literal "" on each pass, so this reference check detects a pass
			// that collected nothing, and the loop reads again.
			emptyLine = (Line == null || ("") == Line);
			if (!emptyLine){
		    try {
		    	buffer.close();
		    } catch (IOException ex1) {
		    }
				// Trimming drops spaces around a token, so "name = value" yields "name" and then
				// "value".
				Line = Line.trim();
		    return Line;
			}
		} while (eof == false);
		return null;
	}
}
