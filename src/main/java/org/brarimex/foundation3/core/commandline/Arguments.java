package org.brarimex.foundation3.core.commandline;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/** getopt-style command-line reader; tokens that are not options are file names. */
public class Arguments {

    private String[] _usage = new String[0];
    private final List<Character> _options = new ArrayList<Character>();
    private final List<String> _values = new ArrayList<String>();
    private final List<String> _files = new ArrayList<String>();
    private int _next;
    private String _parameter;

    public void setUsage(String[] usage) {
        _usage = usage;
    }

    public void parseArgumentTokens(String[] argv, char[] optionsWithValue) {
        _options.clear();
        _values.clear();
        _files.clear();
        _next = 0;
        _parameter = null;
        for (int i = 0; i < argv.length; i++) {
            String token = argv[i];
            if (token.length() < 2 || token.charAt(0) != '-') {
                _files.add(token);
                continue;
            }
            for (int j = 1; j < token.length(); j++) {
                char option = token.charAt(j);
                _options.add(option);
                if (ArrayUtils.contains(optionsWithValue, option)) {
                    if (j + 1 < token.length()) {
                        _values.add(token.substring(j + 1));
                    } else {
                        _values.add(i + 1 < argv.length ? argv[++i] : null);
                    }
                    break;
                }
                _values.add(null);
            }
        }
    }

    /**
     * Returns the next option letter in command-line order, or -1 when all have been read.
     */
    public int getArguments() {
        if (_next >= _options.size()) {
            _parameter = null;
            return -1;
        }
        _parameter = _values.get(_next);
        return _options.get(_next++);
    }

    /**
     * The value of the option last returned by getArguments; null for an option without one.
     */
    public String getStringParameter() {
        return _parameter;
    }

    public List<String> getAllFiles() {
        return new ArrayList<String>(_files);
    }

    /** Prints the usage lines on System.err. */
    public void printUsage() {
        for (String line : _usage) {
            System.err.println(line);
        }
    }
}
