/*
 * Command-line entry point that evaluates the JavaScript file named by the first argument, with a
 * ScriptApi bound as api. A missing or unreadable file prints the usage text and exits with status
 * 1.
 */
package eltabex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs scripts without the GUI.
 */
public class ScriptHost {
    public static void main(String[] args) throws ScriptException {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");

        // get the file reader ready
        BufferedReader reader = null;
        try {
            if (args.length < 1) {
                // Thrown so that the catch below reports a missing argument with the same usage
                // text as an unreadable file.
                throw new Error("No input file specified.");
            }
            FileInputStream is = new FileInputStream(args[0]);
            InputStreamReader isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
        } catch (Throwable t) {
            System.out.printf("%s: %s%n", t.getClass().getName(), t.getMessage());
            System.out.println("Unable to read script file. Usage:");
            System.out.println("\tscripthost.bat <scriptfile>");
            System.exit(1);
        }
        
        // Bound before eval so that top-level script code can already use api.
        engine.put("api", new ScriptApi());
        
        engine.eval(reader);
    }
}
