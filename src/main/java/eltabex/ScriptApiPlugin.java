/*
 * Lets scripts start an operating-system command without waiting for it.
 */
package eltabex;

import java.io.IOException;

public class ScriptApiPlugin {
    public void exec(String command) throws IOException {
        Runtime.getRuntime().exec(command);
    }
}
