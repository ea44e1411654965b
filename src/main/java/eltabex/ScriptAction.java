/*
 * Builds a GUI action from a JavaScript file. The constructor evaluates the script with an api
 * object bound, then reads the name, description and icon from the script's global plugin object.
 * Each activation looks plugin up again and calls its action function with the application.
 */
package eltabex;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.ImageIcon;

import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.guiAction;

/**
 * Loads a script action from a file and wraps it in a guiAction for the GUI.
 */
public class ScriptAction extends guiAction {
    /**
     * One engine per action, kept so that actionPerformed runs against the globals left behind by
     * the constructor's evaluation.
     */
    private ScriptEngine d_engine;

    /**
     * Create a new script-based action.
     *
     * @param file
     *   The file to run.
     */
    public ScriptAction(File file) throws FileNotFoundException, ScriptException, NoSuchMethodException {
        super(Intl.intl("Custom Action"), PyroGuiUtil.loadTeciIcon("right.gif"));
        
        d_engine = new ScriptEngineManager().getEngineByName("JavaScript");
        d_engine.put("api", new ScriptApiPlugin());
        
        FileInputStream is = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);
        
        d_engine.eval(reader);
        
        // The script must define a global plugin that the engine returns as Bindings; otherwise
        // the cast or containsKey throws out of the constructor.
        Bindings plugin = (Bindings) d_engine.get("plugin");
        if (plugin.containsKey("name"))
            setName((String) plugin.get("name"));
        if (plugin.containsKey("description"))
            putValue(SHORT_DESCRIPTION, (String) plugin.get("description"));
        if (plugin.containsKey("icon")) {
            String iconPath = (String) plugin.get("icon");
            // A relative icon path is resolved against the script's folder, e.g. "go.png" for
            // actions/x.js becomes actions/go.png.
            File iconFile = new File(file.getParentFile(), iconPath);
            setIcon(new ImageIcon(iconFile.getAbsolutePath()));
        }   
    }
    
    @Override
    public void actionPerformed(ActionEvent action) {
        try {
            // Fetched again on each click, so later changes the script makes to plugin take
            // effect.
            Bindings plugin = (Bindings) d_engine.get("plugin");
            if (plugin == null || !plugin.containsKey("action"))
                return; // nothing to do

            Invocable invocable = (Invocable) d_engine;
            // Calls plugin.action with the application as its only argument.
            invocable.invokeMethod(plugin, "action", EltaBex.getApp());
        } catch (Throwable t) {
            // Any failure, including a script error, is printed here and does not reach the event
            // thread.
            t.printStackTrace();
        }
    }
}
