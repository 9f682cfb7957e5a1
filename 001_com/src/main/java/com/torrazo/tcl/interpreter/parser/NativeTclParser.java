/*
 * Wraps a native TCL parser. Each parse method records the script, file name and start line in
 * instance fields, then passes the text to a native method that returns ParsedCommand or
 * ParsedToken objects. Those objects work out their text and source Location from the recorded
 * fields when they are built, so the fields must describe the current script for the whole native
 * call; this is why the public entry points are synchronized. setTokens turns a flat pre-order
 * token array into a tree. splitList and mergeList convert between TCL list strings and Java
 * strings and do not touch those fields.
 */
package com.torrazo.tcl.interpreter.parser;

import com.torrazo.tcl.interpreter.NativeTCLInterpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A TCL parser backed by native code.
 * 
 */

public class NativeTclParser {
	
	/** 
	 * Native interpreter pointer.
	 */
	private long interpPointer;
	/**
	 * Script text of the current parse. ParsedObject takes substrings of it and getLoc counts
	 * newlines in it, so it holds the unmodified input, not the ASCII-only copy.
	 */
	private String script;
	/**
	 * File name used for every Location; with a null filename getLoc returns null for every
	 * offset.
	 */
	private String filename;
	/**
	 * Line number given to offset 0 of the script.
	 */
	private int startLine;
	
	/**
	 * Last offset resolved by getLoc and its line, so a later, larger offset continues counting
	 * from there instead of from the start; reset by every parse method.
	 */
	private int cacheOffset, cacheLine;
	
	static {
		// The native library has to be loaded before the native initIds0 can be bound and called.
		NativeTCLInterpreter.loadNativeLibraries();
		initIds0();
	}
	private static native void initIds0();
	
	public NativeTclParser() {
	}
	
	/**
	 * Releases the native interpreter when the parser is garbage collected; when that happens is
	 * up to the JVM.
	 */
	@Override
	protected void finalize() {
		deleteInterpreter0();
	}
	private native void deleteInterpreter0();
	
	/**
	 * Returns the script up to the end of the first command whose text ends in a newline,
	 * or null if there is no such command.
	 */
	public String getCommandEndingInNewline(String script) {
		final ParsedCommand[] tree = parse(script);
		// A null result from parse is passed on as null.
		if (tree == null)
			return null;
		for (int i=0; i<tree.length; ++i) {
			final String text = tree[i].getText();
			if (text.length()>0 && text.charAt(text.length()-1) == '\n') {
				// Offsets from getEnd index the same script, so the prefix is cut from the
				// argument directly; if the first command's text is "set a 1\n" at offsets 0 to 8,
				// the result is script.substring(0, 8).
				return script.substring(0, tree[i].getEnd());
			}
		}
		return null;
	}
	
	/**
	 * Parses with no file name, so every parsed object gets a null Location.
	 */
	public synchronized ParsedCommand[] parse(String script) {
		return parse(script, null, 0);
	}
	
	public synchronized ParsedCommand[] parse(String script, Location loc) {
		return parse(script, loc != null ? loc.filename : null, loc != null ? loc.line : 0);
	}
	
	/**
	 * Synchronized because every ParsedObject built during the native call reads the fields set
	 * here; a second parse running at the same time would give objects the wrong text and lines.
	 */
	public synchronized ParsedCommand[] parse(String script, String filename, int startLine) {
		if (script == null)
			throw new NullPointerException();
		this.script = script;
		this.filename = filename;
		this.startLine = startLine;
		// The line cache belongs to the previous script and must restart at offset 0.
		cacheOffset = 0;
		cacheLine = startLine;
		// Non-ASCII chars are replaced before the script goes to the native parser
		script = zapNonAscii(script); 
		// The false argument is the interactive flag of parseScript0.
		return parseScript0(script, false);
	}
	
	/**
	 * Replaces each char at or above 0x80 with '@', one for one, so the copy keeps its length and
	 * the offsets reported for it still index the original text kept in this.script; a three-char
	 * string with a non-ASCII middle char becomes "a@b".
	 */
	private String zapNonAscii(String script)
    {
    	int i;
    	boolean allAscii = true;
    	for ( i = 0; i < script.length();i++ )
    	{
    		if ( script.charAt(i) >= 0x80 )
	       	{
	       		allAscii = false;
	       		break;
	       	}
	    }
		// Returns the input itself when no char needs replacing, so no copy is made.
		if ( allAscii )
			return script;
		StringBuilder sb = new StringBuilder(script.length());
	   	for ( i = 0; i < script.length();i++ )
	   	{
	      	if ( script.charAt(i) >= 0x80 )
	       	{
	       		sb.append('@');	
	       	}
	      	else
	      	{
	      		sb.append(script.charAt(i));
	      	}
	    }
    	
      	return sb.toString();
    }
	
	/**
	 * Sets up the same state as parse but passes the script to the native side unchanged, and
	 * returns only the top-level tokens of the single command that the native call yields.
	 */
	public synchronized List<ParsedToken> parseExpr(String script, Location loc) {
		if (script == null)
			throw new NullPointerException();
		this.script = script;
		this.filename = loc != null ? loc.filename : null;
		this.startLine = loc != null ? loc.line : 0;
		cacheOffset = 0;
		cacheLine = startLine;
		final ParsedCommand result = parseExpr0(script);
		return result.getTokens();
	}
	
	/**
	 * Same setup and result shape as parseExpr, using the native brace parser.
	 */
	public synchronized List<ParsedToken> parseBraces(String script, Location loc) {
		if (script == null)
			throw new NullPointerException();
		this.script = script;
		this.filename = loc != null ? loc.filename : null;
		this.startLine = loc != null ? loc.line : 0;
		cacheOffset = 0;
		cacheLine = startLine;
		final ParsedCommand result = parseBraces0(script);
		return result.getTokens();
	}
	
	/**
	 * Same setup and result shape as parseExpr, using the native quoted-string parser.
	 */
	public synchronized List<ParsedToken> parseQuotedString(String script, Location loc) {
		if (script == null)
			throw new NullPointerException();
		this.script = script;
		this.filename = loc != null ? loc.filename : null;
		this.startLine = loc != null ? loc.line : 0;
		cacheOffset = 0;
		cacheLine = startLine;
		final ParsedCommand result = parseQuotedString0(script);
		return result.getTokens();
	}
	
	/**
	 * Returns null when the native split yields null; otherwise returns a fixed-size list view
	 * over the returned array.
	 */
	public synchronized List<String> splitList(String list) {
		if (list == null)
			throw new NullPointerException();
		final String[] result = splitList0(list);
		return result == null ? null : Arrays.asList(result);
	}

	/**
	 * Copies the list into an array in iteration order and fails with NullPointerException on a
	 * null element before any native call.
	 */
	public synchronized String mergeList(List<String> list) {
		if (list == null)
			throw new NullPointerException();
		final String[] listArray = new String[list.size()];
		int i = 0;
		for (String str: list) {
			// Don't zap non-ascii for this method!
			if (str == null)
				throw new NullPointerException();
			listArray[i++] = str;
		}
		
		return mergeList0(listArray);
	}
	
	private native ParsedCommand[] parseScript0(String script, boolean interactive);
	private native ParsedCommand parseExpr0(String script);
	private native ParsedCommand parseBraces0(String script);
	private native ParsedCommand parseQuotedString0(String script);
	private native String[] splitList0(String script);
	private native String mergeList0(String[] script);
	
	/**
	 * Builds a ParsedCommand from offsets into the script being parsed.
	 */
	private ParsedCommand makeCommand(int commentOffset, int commentSize,
			int commandOffset, int commandSize, int words, ParsedToken[] tokens)
	{
		return new ParsedCommand(commentOffset, commentSize, commandOffset, commandSize, words, tokens);
	}
	
	/**
	 * One parsed command: its span, its word count and its top-level tokens, each of which holds
	 * its own sub-tokens.
	 */
	class ParsedCommand extends ParsedObject {
		private final int words;
		
		public ParsedCommand(int commentOffset, int commentSize,
				int commandOffset, int commandSize, int words,
				ParsedToken[] tokens)
		{
			super(commandOffset, commandSize);
			
			this.words = words;
			// The tokens arrive flat in pre-order, and setTokens turns the whole array into a
			// tree.
			setTokens(tokens, 0, tokens.length);
		}

		public int getWords() {
			return words;
		}
		
		ParsedToken getToken(int i) {
			return tokens[i];
		}
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			for (ParsedToken t: tokens)
				sb.append(t.getText()).append(' ');
			return sb.toString();
		}
	}
	
	/**
	 * Token kinds with power-of-two numbers; typesByNum maps a number back to its constant.
	 */
	enum TclToken {
	    WORD(1),
	    SIMPLE_WORD(2),
	    TEXT(4),
	    BS(8),
	    COMMAND(16),
	    VARIABLE(32),
	    SUB_EXPR(64),
	    OPERATOR(128),
	    EXPAND_WORD(256),
	    ;

		private final int id;

		TclToken(int id) {
			this.id = id;
		}
	}
	
	private ParsedToken makeToken(int type, int offset, int size, int subComponents) {
		return new ParsedToken(type, offset, size, subComponents);
	}
	
	class ParsedToken extends ParsedObject {
		private final TclToken type;
		/**
		 * Number of tokens, at any depth, that directly follow this one in the flat array and
		 * belong under it.
		 */
		private final int subComponents;

		ParsedToken(int type, int offset, int size, int subComponents) {
			super(offset, size);
			// A number with no constant, such as a combination of two bits, maps to null.
			this.type = typesByNum.get(type);
			this.subComponents = subComponents;
		}
		
		TclToken getType() {
			return type;
		}
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(type.name());
			for (ParsedToken t: tokens)
				sb.append(' ').append(t.toString());
			return sb.toString();
		}
	}
	
	/**
	 * Built once at class load from the TclToken ids; unmodifiable, so lookups need no locking.
	 */
	private static final Map<Integer, TclToken> typesByNum;
	static {
		final Map<Integer, TclToken> tbn = new HashMap<Integer, TclToken>();
		for (TclToken t: TclToken.values())
			tbn.put(t.id, t);
		typesByNum = Collections.unmodifiableMap(tbn);
	}
	
	/**
	 * Base for commands and tokens: start and end offsets, the matching text and a Location, all
	 * fixed at construction from the outer parser's current fields.
	 */
	class ParsedObject {
		private final Location location;
		private final int start, end;
		private final String text;
		
		/**
		 * Stays null until setTokens runs; for a token, that happens when its parent's setTokens
		 * reaches it.
		 */
		protected ParsedToken[] tokens;
		
		ParsedObject(int offset, int size) {
			// getLoc moves the parser's line cache forward, so building objects in rising offset
			// order keeps the newline scan linear overall.
			this.location = getLoc(offset);
			this.start = offset;
			this.end = offset + size;
			
			// A span outside the script gives null text instead of throwing.
			final boolean ok = offset >= 0 && offset + size <= script.length();
			this.text = ok ? script.substring(offset, offset + size) : null;
		}
		
		/**
		 * Example with n=4 and the flat array [WORD sub 2, TEXT sub 0, VARIABLE sub 0, WORD sub
		 * 0]: at i=0 the first WORD takes the next two tokens, then i jumps to 3 for the second
		 * WORD, leaving two top-level tokens.
		 */
		void setTokens(ParsedToken[] tokens, int start, int n) {
			final List<ParsedToken> ss = new ArrayList<ParsedToken>(n);
			ParsedToken t;
			// each token is followed by its sub-components, which are skipped at this level
			for (int i=0; i<n; i+=t.subComponents,i++) {
				t = tokens[start + i];
				ss.add(t);
				t.setTokens(tokens, start+i+1, t.subComponents);
			}
			this.tokens = ss.toArray(new ParsedToken[ss.size()]);
		}
		
		public Location getLocation() {
			return location;
		}
		public int getStart() {
			return start;
		}
		public int getEnd() {
			return end;
		}
		List<ParsedToken> getTokens() {
			return Arrays.asList(tokens);
		}
		int getTokenCount() {
			return tokens.length;
		}
		ParsedToken getToken(int i) {
			return tokens[i];
		}
		String getText() {
			return text;
		}
	}

	Location getLoc(int offset) {
		// TODO: how to get from offset to line efficiently?
		if (offset < 0 || offset > script.length() || filename == null)
			return null;
		int i,l;
		if (offset >= cacheOffset) {
			i = cacheOffset;
			l = cacheLine;
		} else {
			i = 0;
			l = startLine;
		}
		for (; i < offset; i++) {
			if (script.charAt(i) == '\n')
				l++;
		}
		cacheOffset = i;
		cacheLine = l;
		return new Location(filename, l);
	}
	/**
	 * Immutable pair of a file name and a line number.
	 */
	public static class Location {
		final String filename;
		final int line;
		Location(String filename, int line) {
			this.filename = filename;
			this.line = line;
		}
		public String getFilename() {
			return filename;
		}
		public int getLine() {
			return line;
		}
		
		@Override
		public String toString() {
			if (filename != null)
				return String.format("%s:%d", new File(filename).getName(), line);
			return "";
		}
	}
}
