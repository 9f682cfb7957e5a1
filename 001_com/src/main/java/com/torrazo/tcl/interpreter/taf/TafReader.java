/*
 * Parses a line-based text format into a TafDocument. At the top level it reads MODULE assignments
 * and PACKAGE blocks; packages hold COMMAND blocks, message blocks (ERROR, WARNING, INFO), help
 * blocks and example blocks, and commands in turn hold option blocks and message-list blocks. Each
 * block reader owns the stream from its header line to its closing brace, and its caller resumes
 * on the line after that brace. The stream is marked before each readLine and reset before handing
 * a header line on, so the next block reader can read that header itself. Format problems do not
 * stop parsing; they collect in one error list that read copies into the returned document.
 */
package com.torrazo.tcl.interpreter.taf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

// ===========================================================================
//
// Class TafReader
//
// ===========================================================================
public class TafReader
{

    private static final String REGEXP_PRAGMA_COMMENT = "#PRAGMA[ \t]*";

    /**
     * Cuts from the first open paren, and any spaces before it, to the end of the line, leaving
     * only a header's keyword: "POSITIONAL (file)" becomes "POSITIONAL".
     */
    private static final String REGEXP_MATCH_FROM_OPEN_PAREN = " *[(].*$";

    private static final String KEYWORD_TRUE = "true";

    /**
     * A line counts as an assignment only if it has exactly one '=' and ends in ';' (trailing
     * spaces or tabs allowed). A trailing "# note" after the ';' makes the match fail, and the
     * line is then reported as unparsable.
     */
    private static final String REGEXP_MATCHES_ASSIGNMENT = "^[^=]*=[^=]*;[ \t]*$";

    /**
     * Cuts a value at its first ';' together with any spaces or tabs before it, so "x ; # note"
     * yields "x".
     */
    private static final String REGEXP_MATCH_AFTER_SEMICOLON = "[ \t]*;.*$";

    /**
     * Greedy, so it removes everything up to the last '=' on the line, plus the spaces after it.
     */
    private static final String REGEXP_MATCH_BEFORE_ASSIGNMENT_VALUE = "^.*= *";

    /**
     * Cuts from the first '=' and the spaces before it, so "IS_HIDDEN = true;" yields the key
     * "IS_HIDDEN".
     */
    private static final String REGEXP_MATCH_AFTER_ASSIGNMENT_KEY = " *=.*$";

    /**
     * Together with the regex below, this extracts a header's id. "^.*[(]" greedily drops
     * everything up to the last '(' and this one drops everything from the first ')', so
     * "COMMAND(open) {" gives "open". A header with no parens is left whole.
     */
    private static final String REGEXP_MATCH_AFTER_PAREN = "[)].*$";

    private static final String REGEXP_MATCH_TO_PAREN = "^.*[(]";

    /**
     * Used only to test whether a line is empty; lines that are passed on still carry their
     * trailing '#' text.
     */
    private static final String REGEXP_REMOVE_COMMENT = "#.*$";

    private static final String EMPTY_STRING = "";

    private static final String KEYWORD_MODULE = "MODULE";

    private static final String KEYWORD_PACKAGE = "PACKAGE";

    private static final String KEYWORD_COMMAND = "COMMAND";

    private static final String KEYWORD_ERROR = "ERROR";

    private static final String KEYWORD_HELPER_CLASS = "HELPER_CLASS";

    private static final String KEYWORD_PKG_NAME = "PKG_NAME";

    private static final String KEYWORD_VERSION = "VERSION";

    private static final String KEYWORD_CMD_NAME = "CMD_NAME";

    private static final String KEYWORD_USE_TCL_OBJ = "USE_TCL_OBJ";

    private static final String KEYWORD_HELPER_METHOD = "HELPER_METHOD";

    private static final String KEYWORD_ALIAS_NAME = "ALIAS_NAME";

    private static final String KEYWORD_OPTION = "OPTION";

    private static final String KEYWORD_MESSAGE_LIST = "MESSAGE_LIST";

    private static final String KEYWORD_START_HELP = "<HELP>";

    private static final String KEYWORD_END_HELP = "</HELP>";

    private static final String KEYWORD_START_EXAMPLE = "<EXAMPLE>";

    private static final String KEYWORD_END_EXAMPLE = "</EXAMPLE>";

    private static final String KEYWORD_POSITIONAL = "POSITIONAL";

    private static final String KEYWORD_OPTION_NAME = "OPTION_NAME";

    private static final String KEYWORD_VALUE_NAME = "VALUE_NAME";

    private static final String KEYWORD_ENUM_VALUE = "ENUM_VALUE";

    private static final String KEYWORD_DESCRIPTION = "DESCRIPTION";

    private static final String KEYWORD_ARG_TYPE = "ARG_TYPE";

    private static final String KEYWORD_IS_OPTIONAL = "IS_OPTIONAL";

    private static final String KEYWORD_IS_HIDDEN = "IS_HIDDEN";

    private static final String KEYWORD_IS_ADVANCED = "IS_ADVANCED";

    private static final String KEYWORD_INFO = "INFO";

    private static final String KEYWORD_WARNING = "WARNING";

    private static final String CLOSE_BRACE = "}";

    private static final String OPEN_BRACE = "{";

    private static final String KEYWORD_MSG = "MSG";

    private static final String KEYWORD_STATUS = "STATUS";

    /**
     * getStatus maps these single-letter codes to TafDocumentationStatus values, matching them
     * case-sensitively.
     */
    private static final String STATUS_OBSOLETE = "O";

    private static final String STATUS_HIDDEN = "H";

    private static final String STATUS_REVIEWED = "R";

    private static final String STATUS_CHANGED = "C";

    /**
     * Every block reader shares this list, and it is never cleared. A reader reused for a second
     * read therefore copies the first call's errors into the second document as well, and
     * getErrors hands out this same live list.
     */
    private List<String> errors = new ArrayList<String>();

    //
    // Read a TAF document from a reader
    //
    public TafDocument read(Reader reader)
    {
        // Buffering supplies both readLine and the mark/reset that the block readers use to
        // re-read header lines.
        BufferedReader bufReader = new BufferedReader(reader);
        TafDocument document = new TafDocument();
        try
        {
            // Parsing runs until end of input; if it stops early, packages completed before that
            // point stay in the document.
            readTaf(bufReader, document);
        } catch (IOException e)
        {
            // Any IOException ends parsing here. That includes a reset that fails because a header
            // line exceeded the 1024-character mark limit.
            addError(TafReaderStrings.IO_EXCEPTION_READING_FILE.toString());
        }
        // This copy runs even after an I/O failure, so the document receives every gathered error
        // in the order it was found.
        for (String error : errors)
        {
            document.addError(error);
        }
        return document;
    }

    private void addError(String message)
    {
        errors.add(message);
    }

    public List<String> getErrors()
    {
        return errors;
    }

    /**
     * Reads top-level lines until end of input, delegating each PACKAGE block to readPackage and
     * resuming after that block's closing brace.
     */
    private void readTaf(BufferedReader reader, TafDocument document) throws IOException
    {
        while (true)
        {
            // The mark lets a PACKAGE header be pushed back for readPackage. A reset only works if
            // the line fits within the 1024 characters read after the mark.
            reader.mark(1024);
            String line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            // This is a prefix match, so any trimmed line beginning with MODULE is treated as the
            // module assignment.
            if (line.startsWith(KEYWORD_MODULE))
            {
                // MODULE = <module name>;
                String module = line.replaceAll(REGEXP_MATCH_BEFORE_ASSIGNMENT_VALUE, EMPTY_STRING).replaceAll(REGEXP_MATCH_AFTER_SEMICOLON, EMPTY_STRING);
                // For "MODULE = core; # main", the two replacements give "core".
                document.setModule(module);
            } else if (line.startsWith(KEYWORD_PACKAGE))
            {
                // Steps back so that readPackage reads the header line itself and takes the
                // package name from its parentheses.
                reader.reset();
                TafPackage pack = readPackage(reader);
                document.addPackage(pack);
            } else
            {
                // Everything else at the top level, including stray braces, is reported with the
                // module name as context and then skipped.
                String format = TafReaderStrings.ERROR_PARSING_LINE.toString();
                String error = MessageFormat.format(format, new Object[] { document.getModule(), line });
                addError(error);
            }
        }
    }

    /**
     * Returns true for blank lines and for lines holding only a '#' comment. The caller's line is
     * not changed, so a line with text before a '#' is passed on with its comment intact.
     */
    private boolean nothingToSee(String line)
    {
        line = line.replaceAll(REGEXP_REMOVE_COMMENT, EMPTY_STRING);
        line = line.trim();
        if (line.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the PACKAGE header, then consumes body lines up to the first bare "}". Braces are not
     * counted: "{" lines are ignored, and each nested block consumes its own "}", so the first one
     * seen here closes the package. If input ends first, the package is returned as read and no
     * error is recorded.
     */
    private TafPackage readPackage(BufferedReader reader) throws IOException
    {
        String line;
        line = reader.readLine();
        if (line == null)
        {
            // At end of input the package name becomes empty rather than null.
            line = EMPTY_STRING;
        }
        // "PACKAGE(core) {" gives "core"; a header with no parens becomes the name in full.
        String name = line.replaceAll(REGEXP_MATCH_TO_PAREN, EMPTY_STRING).replaceAll(REGEXP_MATCH_AFTER_PAREN, EMPTY_STRING);
        TafPackage pack = new TafPackage(name);
        while (true)
        {
            reader.mark(1024);
            line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(OPEN_BRACE))
            {
                // do nothing. Pretty much we only require close braces.
            } else if (line.equals(CLOSE_BRACE))
            {
                // The first bare "}" at this level ends the package.
                break;
            } else if (line.startsWith(KEYWORD_WARNING) || line.startsWith(KEYWORD_ERROR) || line.startsWith(KEYWORD_INFO))
            {
                // Steps back so that readMessage can take the severity and id from the header
                // line.
                reader.reset();
                TafMessage message = readMessage(reader);
                pack.addMessage(message);
            } else if (line.startsWith(KEYWORD_COMMAND))
            {
                reader.reset();
                TafCommand command = readCommand(reader);
                pack.addCommand(command);
            } else if (line.startsWith(KEYWORD_START_HELP))
            {
                // There is no reset here: the <HELP> line has already been consumed, and any text
                // after the tag on that same line is dropped.
                String helpText = readHelpText(reader);
                pack.addHelpText(helpText);
            } else if (line.startsWith(KEYWORD_START_EXAMPLE))
            {
                String exampleText = readExampleText(reader);
                pack.addExampleText(exampleText);
            } else if (isAssignment(line))
            {
                String key = getAssignmentKey(line);
                String value = getAssignmentValue(line);
                // Computed for every key, though only the boolean setters use it.
                boolean booleanValue = isValueTrue(value);
                if (key.equals(KEYWORD_HELPER_CLASS))
                {
                    pack.setHelperClassName(value);
                } else if (key.equals(KEYWORD_IS_OPTIONAL))
                {
                    pack.setOptional(booleanValue);
                } else if (key.equals(KEYWORD_IS_HIDDEN))
                {
                    pack.setHidden(booleanValue);
                } else if (key.equals(KEYWORD_PKG_NAME))
                {
                    pack.setPackageName(value);
                } else if (key.equals(KEYWORD_IS_ADVANCED))
                {
                    pack.setAdvanced(booleanValue);
                } else if (key.equals(KEYWORD_VERSION))
                {
                    pack.setVersion(value);
                } else if (key.equals(KEYWORD_USE_TCL_OBJ))
                {
                    pack.setUseTclObj(booleanValue);
                } else if (key.equals(KEYWORD_STATUS))
                {
                    // An unknown code is reported inside getStatus, and the package still receives
                    // NEW_OR_CHANGED.
                    TafDocumentationStatus status = getStatus(value);
                    pack.setStatus(status);
                } else
                {
                    // Unknown keys are reported with the package name, key and value, and
                    // otherwise ignored.
                    String format = TafReaderStrings.UNSUPPORTED_ASSIGNMENT.toString();
                    String error = MessageFormat.format(format, new Object[] { pack.getName(), key, value });
                    addError(error);
                }
            } else
            {
                String format = TafReaderStrings.ERROR_PARSING_LINE.toString();
                String error = MessageFormat.format(format, new Object[] { pack.getName(), line });
                addError(error);
            }
        }
        return pack;
    }

    private String getAssignmentKey(String line)
    {
        return line.replaceAll(REGEXP_MATCH_AFTER_ASSIGNMENT_KEY, EMPTY_STRING);
    }

    /**
     * "HELPER_CLASS = a.B;" gives "a.B". Since isAssignment admits only one '=', and the value is
     * cut at its first ';', a value can contain neither character.
     */
    private String getAssignmentValue(String line)
    {
        return line.replaceAll(REGEXP_MATCH_BEFORE_ASSIGNMENT_VALUE, EMPTY_STRING).replaceAll(REGEXP_MATCH_AFTER_SEMICOLON, EMPTY_STRING);
    }

    private boolean isAssignment(String line)
    {
        return line.matches(REGEXP_MATCHES_ASSIGNMENT);
    }

    /**
     * Mirrors readPackage for a COMMAND header. Its body holds assignments, option blocks, a
     * message list, help and example text; it ends at the first bare "}" or at end of input.
     */
    private TafCommand readCommand(BufferedReader reader) throws IOException
    {
        String line;
        line = reader.readLine();
        if (line == null)
        {
            line = EMPTY_STRING;
        }
        String id = line.replaceAll(REGEXP_MATCH_TO_PAREN, EMPTY_STRING).replaceAll(REGEXP_MATCH_AFTER_PAREN, EMPTY_STRING);
        TafCommand command = new TafCommand(id);
        while (true)
        {
            reader.mark(1024);
            line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(OPEN_BRACE))
            {
                // do nothing. Pretty much we only require close braces.
            } else if (line.equals(CLOSE_BRACE))
            {
                break;
            } else if (isAssignment(line))
            {
                String key = getAssignmentKey(line);
                String value = getAssignmentValue(line);
                boolean booleanValue = isValueTrue(value);
                if (key.equals(KEYWORD_CMD_NAME))
                {
                    command.setCommandName(value);
                } else if (key.equals(KEYWORD_USE_TCL_OBJ))
                {
                    command.setUseTclObj(booleanValue);
                } else if (key.equals(KEYWORD_IS_HIDDEN))
                {
                    command.setHidden(booleanValue);
                } else if (key.equals(KEYWORD_IS_ADVANCED))
                {
                    command.setAdvanced(booleanValue);
                } else if (key.equals(KEYWORD_STATUS))
                {
                    TafDocumentationStatus status = getStatus(value);
                    command.setStatus(status);
                } else if (key.equals(KEYWORD_HELPER_METHOD))
                {
                    command.setMethodName(value);
                } else if (key.equals(KEYWORD_ALIAS_NAME))
                {
                    // Each ALIAS_NAME line adds one more alias.
                    command.addAlias(value);
                } else
                {
                    String format = TafReaderStrings.UNSUPPORTED_ASSIGNMENT.toString();
                    String error = MessageFormat.format(format, new Object[] { command.getId(), key, value });
                    addError(error);
                }
            } else if (line.startsWith(KEYWORD_POSITIONAL) || line.startsWith(KEYWORD_OPTION))
            {
                // Step back so readOption sees the option header line.
                reader.reset();
                TafOption option = readOption(reader);
                command.addOption(option);
            } else if (line.startsWith(KEYWORD_MESSAGE_LIST))
            {
                // The MESSAGE_LIST header is not pushed back, so readMessageList starts on the
                // next line.
                List<String> messages = readMessageList(command, reader);
                command.addMessageList(messages);
            } else if (line.startsWith(KEYWORD_START_HELP))
            {
                String helpText = readHelpText(reader);
                command.setHelpText(helpText);
            } else if (line.startsWith(KEYWORD_START_EXAMPLE))
            {
                String exampleText = readExampleText(reader);
                command.setExampleText(exampleText);
            } else
            {
                String format = TafReaderStrings.ERROR_PARSING_LINE.toString();
                String error = MessageFormat.format(format, new Object[] { command.getId(), line });
                addError(error);
            }
        }
        return command;
    }

    /**
     * The comparison ignores case, so "TRUE" and "True" give true. Any other value, such as "yes"
     * or "1", gives false without an error.
     */
    private boolean isValueTrue(String value)
    {
        boolean booleanValue = false;
        if (value.equalsIgnoreCase(KEYWORD_TRUE))
        {
            booleanValue = true;
        }
        return booleanValue;
    }

    /**
     * Collects the lines after <HELP> until one trims to exactly "</HELP>", adding "\n" after
     * each. Blank and comment-only lines are dropped, and surrounding whitespace is lost. For
     * example, "  Line one", "", "Line two", "</HELP>" gives "Line one\nLine two\n". Without the
     * end tag, it takes the rest of the input.
     */
    private String readHelpText(BufferedReader reader) throws IOException
    {
        String helpText = EMPTY_STRING;
        while (true)
        {
            String line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(KEYWORD_END_HELP))
            {
                break;
            } else
            {
                helpText += line + "\n";
            }
        }
        return helpText;
    }

    /**
     * Follows the same rules as readHelpText but ends at </EXAMPLE>, so comment-only '#' lines
     * inside an example are dropped.
     */
    private String readExampleText(BufferedReader reader) throws IOException
    {
        String exampleText = EMPTY_STRING;
        while (true)
        {
            String line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(KEYWORD_END_EXAMPLE))
            {
                break;
            } else
            {
                exampleText += line + "\n";
            }
        }
        return exampleText;
    }

    /**
     * Each assignment line in the block becomes one key/value message on the command through
     * addMessage. For example, "E_OPEN = Cannot open file;" adds key "E_OPEN" with value "Cannot
     * open file". The block ends at the first bare "}".
     */
    private List<String> readMessageList(TafCommand command, BufferedReader reader) throws IOException
    {
        List<String> list = new ArrayList<String>();
        while (true)
        {
            reader.mark(1024);
            String line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(OPEN_BRACE))
            {
                // do nothing. Pretty much we only require close braces.
            } else if (line.equals(CLOSE_BRACE))
            {
                break;
            } else if (isAssignment(line))
            {
                String key = getAssignmentKey(line);
                String value = getAssignmentValue(line);
                // Duplicate keys are passed to the command as they come; this method does no
                // checking.
                command.addMessage(key, value);
            } else
            {
                String format = TafReaderStrings.ERROR_PARSING_LINE.toString();
                String error = MessageFormat.format(format, new Object[] { command.getId(), line });
                addError(error);
            }
        }
        return list;
    }

    //
    // Reads a POSITIONAL(...) or OPTION(...) block
    //
    private TafOption readOption(BufferedReader reader) throws IOException
    {
        String line;
        line = reader.readLine();
        if (line == null)
        {
            line = EMPTY_STRING;
        }
        String type = trimLine(line).replaceAll(REGEXP_MATCH_FROM_OPEN_PAREN, EMPTY_STRING);
        TafOption.TafOptionType optionType = TafOption.TafOptionType.NAMED;
        if (type.equals(KEYWORD_POSITIONAL))
        {
            optionType = TafOption.TafOptionType.POSITIONAL;
        }
        // The id is taken from the untrimmed line, which works because the paren regexes ignore
        // surrounding text.
        String id = line.replaceAll(REGEXP_MATCH_TO_PAREN, EMPTY_STRING).replaceAll(REGEXP_MATCH_AFTER_PAREN, EMPTY_STRING);
        TafOption option = new TafOption(optionType, id);
        while (true)
        {
            reader.mark(1024);
            line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(OPEN_BRACE))
            {
                // do nothing. Pretty much we only require close braces.
            } else if (line.equals(CLOSE_BRACE))
            {
                break;
            } else if (isAssignment(line))
            {
                String key = getAssignmentKey(line);
                String value = getAssignmentValue(line);
                boolean booleanValue = isValueTrue(value);
                if (key.equals(KEYWORD_OPTION_NAME))
                {
                    option.setOptionName(value);
                } else if (key.equals(KEYWORD_VALUE_NAME))
                {
                    // VALUE_NAME is stored through setDefaultValue.
                    option.setDefaultValue(value);
                } else if (key.equals(KEYWORD_ENUM_VALUE))
                {
                    // Each ENUM_VALUE line adds one more value.
                    option.addEnumValue(value);
                } else if (key.equals(KEYWORD_DESCRIPTION))
                {
                    option.setDescription(value);
                } else if (key.equals(KEYWORD_ARG_TYPE))
                {
                    // valueOf needs the exact constant name and is case-sensitive. When it fails,
                    // the error is recorded and the option still gets ONE_ARG.
                    TafOption.TafOptionArgumentType argType = TafOption.TafOptionArgumentType.ONE_ARG;
                    try
                    {
                        argType = TafOption.TafOptionArgumentType.valueOf(value);
                    } catch (Exception ex)
                    {
                        String format = TafReaderStrings.UNSUPPORTED_ASSIGNMENT.toString();
                        String error = MessageFormat.format(format, new Object[] { option.getId(), key, value });
                        addError(error);
                    }
                    option.setArgType(argType);
                } else if (key.equals(KEYWORD_IS_OPTIONAL))
                {
                    option.setOptional(booleanValue);
                } else if (key.equals(KEYWORD_IS_HIDDEN))
                {
                    option.setHidden(booleanValue);
                } else if (key.equals(KEYWORD_IS_ADVANCED))
                {
                    option.setAdvanced(booleanValue);
                } else
                {
                    String format = TafReaderStrings.UNSUPPORTED_ASSIGNMENT.toString();
                    String error = MessageFormat.format(format, new Object[] { option.getId(), key, value });
                    addError(error);
                }
            } else
            {
                String format = TafReaderStrings.ERROR_PARSING_LINE.toString();
                String error = MessageFormat.format(format, new Object[] { option.getId(), line });
                addError(error);
            }
        }
        return option;
    }

    private String trimLine(String line)
    {
        return line.replaceAll(REGEXP_PRAGMA_COMMENT, EMPTY_STRING).trim();
    }

    /**
     * Builds one message from an ERROR, WARNING or INFO header. Its body accepts only MSG and
     * STATUS assignments and ends at the first bare "}" or at end of input.
     */
    private TafMessage readMessage(BufferedReader reader) throws IOException
    {
        String line;

        line = reader.readLine();
        if (line == null)
        {
            line = EMPTY_STRING;
        }
        String type = trimLine(line).replaceAll(REGEXP_MATCH_FROM_OPEN_PAREN, EMPTY_STRING);
        // ERROR is the fallback, covering both the ERROR keyword and any other header text.
        TafMessage.TafMessageSeverity messageType = TafMessage.TafMessageSeverity.ERROR;
        if (type.equals(KEYWORD_WARNING))
        {
            messageType = TafMessage.TafMessageSeverity.WARNING;
        } else if (type.equals(KEYWORD_INFO))
        {
            messageType = TafMessage.TafMessageSeverity.INFO;
        }
        // "WARNING(W_DISK) {" gives the id "W_DISK".
        String id = line.replaceAll(REGEXP_MATCH_TO_PAREN, EMPTY_STRING).replaceAll(REGEXP_MATCH_AFTER_PAREN, EMPTY_STRING);
        TafMessage message = new TafMessage(messageType, id);
        while (true)
        {
            reader.mark(1024);
            line = reader.readLine();
            if (line == null)
            {
                break;
            }
            line = trimLine(line);
            if (nothingToSee(line))
            {
                continue;
            }
            if (line.equals(OPEN_BRACE))
            {
                // do nothing. Pretty much we only require close braces.
            } else if (line.equals(CLOSE_BRACE))
            {
                break;
            } else if (isAssignment(line))
            {
                String key = getAssignmentKey(line);
                String value = getAssignmentValue(line);
                if (key.equals(KEYWORD_MSG))
                {
                    message.setText(value);
                } else if (key.equals(KEYWORD_STATUS))
                {
                    TafDocumentationStatus status = getStatus(value);
                    message.setStatus(status);
                } else
                {
                    String format = TafReaderStrings.UNSUPPORTED_ASSIGNMENT.toString();
                    String error = MessageFormat.format(format, new Object[] { message.getId(), key, value });
                    addError(error);
                }
            } else
            {
                String format = TafReaderStrings.ERROR_PARSING_LINE.toString();
                String error = MessageFormat.format(format, new Object[] { message.getId(), line });
                addError(error);
            }
        }
        return message;
    }

    /**
     * An unknown or lowercase code records INVALID_MESSAGE_STATUS, with only the value as context,
     * and falls back to NEW_OR_CHANGED, so callers always get a status.
     */
    private TafDocumentationStatus getStatus(String value)
    {
        TafDocumentationStatus status = TafDocumentationStatus.NEW_OR_CHANGED;
        if (value.equals(STATUS_CHANGED))
        {
            status = TafDocumentationStatus.NEW_OR_CHANGED;
        } else if (value.equals(STATUS_REVIEWED))
        {
            status = TafDocumentationStatus.EDITED_BY_DOCUMENTATION;
        } else if (value.equals(STATUS_HIDDEN))
        {
            status = TafDocumentationStatus.HIDDEN;
        } else if (value.equals(STATUS_OBSOLETE))
        {
            status = TafDocumentationStatus.OBSOLETE;
        } else
        {
            String format = TafReaderStrings.INVALID_MESSAGE_STATUS.toString();
            String error = MessageFormat.format(format, new Object[] { value });
            addError(error);
        }
        return status;
    }

}
