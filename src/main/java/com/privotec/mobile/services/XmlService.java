/*
 * Expands include tags inside XML files found on repository paths, and offers static helpers that
 * read a plist file and scan its text for product ids and prices. generateEffectiveXml resolves a
 * path, reads it through readFileToString, and passes the text to processContentXml, which writes
 * it out while replacing each include tag with the expanded content of the file the tag names.
 * readFileToString reads absolute paths from the file system and any other path from the app's
 * assets. The static helpers share no state with the instance methods; the billing code reads a
 * plist with getStringFromPlist and hands the text to getInAppItemsIDs.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Singleton
public class XmlService {
	@Inject ApplicationService applicationService;
	@Inject RepositoryService repositoryService;
	
	// tags of the sort <tt.... include="..." / >
	Pattern includePattern  = Pattern.compile("(<tt\\w+\\p{Space}+include=\"([0-9A-Za-z/\\.:\\-_]+)\"\\p{Space}*/>)", Pattern.MULTILINE);

    /**
     * Returns null when the path does not resolve, when an absolute file does not exist, or when
     * reading fails; otherwise it returns the text with every resolvable include expanded.
     */
    public String generateEffectiveXml(String path) {
    	path = repositoryService.resolveFilename(path);
    	if (path != null) {
    		File file = new File(path);
    		try {
    			String content = readFileToString(path);
    			if (content != null) {
    				// The file length only sizes the writer at the start; expanded includes can
    				// make the output longer, and the StringWriter grows to fit.
    				StringWriter writer = new StringWriter((int) file.length());
    				processContentXml(content, writer);
    				return writer.toString();
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return null;
    }

	// take a file off one of the repository paths and read it as a string...FileUtils can't read files inside the apk (for apk expansions...)
	public String readFileToString(String path) throws IOException {
    	String content;
    	
		// A missing absolute file gives null instead of an exception, while a missing asset makes
		// open throw an IOException.
		if (path.startsWith("/")) {
			content = new File(path).exists() ? FileUtils.readFileToString(new File(path)) : null;
		} 
		else {
			InputStream stream = applicationService.getContext().getAssets().open(path);
			content = IOUtils.toString(stream);
		}

		return content;
	}

	/**
	 * Group 1 of the pattern is the whole tag and group 2 is its include value. For "a<ttx
	 * include="b.xml"/>c" where b.xml holds "B", the writer receives "a", then "B" from the
	 * recursive call, then "c".
	 */
	void processContentXml(String xml, Writer writer) throws IOException {
        Matcher matcher = includePattern.matcher(xml);
        int endPos = 0;
        // find(endPos) restarts the search just past the previous tag, so text that has already
        // been copied is never matched again.
        while (matcher.find(endPos)) {
        	String include = matcher.group(2);
        	
        	int startPos = matcher.start(1);
        	// Only the text before the tag is copied; the tag itself never reaches the writer.
        	writer.append(xml.substring(endPos, startPos));
        	
        	endPos = matcher.end(1);
        	
        	String filename = repositoryService.resolveFilename(include);
        	if (filename != null) {
        		try {
        			String content = readFileToString(filename);
        			// The included file is expanded in turn, so nested includes are written at the
        			// point where the tag stood.
        			processContentXml(content, writer);
        		}
        		catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	else {
				// The tag is still dropped from the output; only a console message records it.
				System.out.printf("File (%s) can not be resolved\n", include);
			}
        	
		}
        
        // Copies whatever follows the last tag, or the whole input when nothing matched.
        writer.write(xml.substring(endPos, xml.length()));
	}
	
	 /**
	  * Each item runs from one '$' up to two characters before the next '$', and the last price is
	  * read separately. For "$0.99 $1.99" the loop adds "$0.99", the remaining text is "$1.99"
	  * with no later '$', and the tail step adds "$1.99".
	  */
	 public static Vector<String> getInAppItemsPrices(String xml) {
	        Vector<String> resVec = new Vector<String>();
	        
	        String currXML = xml;
	        
	        String token = "$";
	        String item = "";
	        int startIndex = -1;
	        int endIndex = -1;    	
			do {
			    startIndex = currXML.indexOf(token);
			    if (-1 != startIndex) {
			    	endIndex = currXML.indexOf(token, startIndex + 1);
	
			    	if (-1 != endIndex) {
			    		item = currXML.substring(startIndex, endIndex - 1);
			    		// An item longer than seven characters stops the pair scan without being
			    		// added, and the tail step then reads from that '$'. For "$12.99 abc $3"
			    		// the item "$12.99 abc" has ten characters, so the loop breaks and the
			    		// tail step yields "$12.99".
			    		if (item.length() > 7) {
			        		break;
			        	}
			    		
			    		resVec.add(item);
			    	}
			    }
				
			    
			    if (-1 != endIndex) {
			    	// The cut keeps the next '$' at position 0, so the following pass starts its
			    	// item there.
			    	currXML = currXML.substring(endIndex);
			    }
			} while (-1 != startIndex && -1 != endIndex && currXML.contains(token));
			
			
			// the last price runs from the token through the following digits and dots
			startIndex = currXML.indexOf(token);
			int index = startIndex;
			// Reads the characters after the '$' for as long as they are digits or dots; the
			// bounds check stops the loop at the end of the text.
			do {
				index++;
			} while (index < currXML.length() && ((currXML.charAt(index) >= '0') && (currXML.charAt(index) <= '9') || (currXML.charAt(index) == '.')));
			item = currXML.substring(startIndex, index);
		    
			resVec.add(item);
			
	        return resVec;
	 }
	 
	 /**
	  * Never returns null. When reading fails, the error is printed and whatever was read before
	  * the failure is returned, which may be an empty string.
	  */
	 public static String getStringFromPlist(String fileFullPath) {
	    	StringBuffer strBuffer = new StringBuffer();
	    	BufferedReader bufferReader = null;
	    	
			try {
				FileInputStream fstream = new FileInputStream(fileFullPath);
				DataInputStream in = new DataInputStream(fstream);
				// InputStreamReader without a charset decodes with the platform default.
				bufferReader = new BufferedReader(new InputStreamReader(in));	
				
				String tempStr;
				while((tempStr = bufferReader.readLine()) != null){
					// readLine strips line breaks, so lines are joined directly and "a\nb" becomes
					// "ab".
					strBuffer.append(tempStr);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (bufferReader != null) {
					try {
						bufferReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
	    	return strBuffer.toString();
	    }
	    
		 /**
		  * Each "com.privotec" occurrence up to the next yields the text between its last '.' and
		  * last '_'. E.g. "com.privotec.app.level2_key</string>" gives "level2". Without a '_' in
		  * that span, substring throws.
		  */
		 public static Vector<String> getInAppItemsIDs(String xml) {
		        Vector<String> resVec = new Vector<String>();		        
		        String currXML = xml;
		        
		        String token = "com.privotec";
		        String item = "";
		        int startIndex = -1;
		        int endIndex = -1;    	
				do {
				    startIndex = currXML.indexOf(token);
				    if (-1 != startIndex) {
				    	endIndex = currXML.indexOf(token, startIndex + 1);
		
				    	if (-1 != endIndex) {
				    		// The item stops two characters short of the next "com.privotec",
				    		// which drops the character just before it.
				    		item = currXML.substring(startIndex, endIndex - 1);
				    		int start = -1;
				    		int end = -1;
				    		
				    		start = item.lastIndexOf(".");
				    		end = item.lastIndexOf("_");
				    		item = item.substring(start + 1, end);
					    	resVec.add(item);
				    	}
				    }
					
				    
				    // Cutting at endIndex leaves the next occurrence at position 0, so the
				    // following pass finds it at once.
				    if (-1 != endIndex) {
				    	currXML = currXML.substring(endIndex);
				    } else if (-1 != startIndex) {
				    	currXML = currXML.substring(startIndex);
				    }
				} while (-1 != startIndex && -1 != endIndex && currXML.contains(token));
				
			    // Skips three dots past the last "com.privotec" to reach the id of the final entry,
			    // which has no following occurrence to bound it.
			    int startIndexJSON1 = currXML.indexOf(".");
			    if (-1 != startIndexJSON1) {      	
			    	currXML = currXML.substring(startIndexJSON1 + 1);
			    }
			    
			    int startIndexJSON2 = currXML.indexOf(".");
				if (-1 != startIndexJSON2) {
					currXML = currXML.substring(startIndexJSON2 + 1);
				}
				
				int startIndexJSON3 = currXML.indexOf(".");
				if (-1 != startIndexJSON3) {
					currXML = currXML.substring(startIndexJSON3 + 1);
				}

				
				// When there are fewer than three dots after the last occurrence, nothing is added
				// for the final entry. For "com.privotec.app.pro_key" the cuts give
				// "privotec.app.pro_key", then "app.pro_key", then "pro_key", and the scan stops
				// at '_' and yields "pro".
				if ((-1 != startIndexJSON1) && (-1 != startIndexJSON2) && (-1 != startIndexJSON3)) {
						// the first character is always taken, then lowercase letters and digits follow
						int index = 0;
						do {
							index++;
						} while (((currXML.charAt(index) >= 'a') && (currXML.charAt(index) <= 'z') || (currXML.charAt(index) >= '0') && (currXML.charAt(index) <= '9')) && index < currXML.length());
						item = currXML.substring(0, index);
				   		
					resVec.add(item);
				}
						
				
		        return resVec;
		    
		 }
}
