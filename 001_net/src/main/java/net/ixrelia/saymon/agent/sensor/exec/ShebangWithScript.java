package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Optional;

/**
 * #!/bin/bash
 * ....
 * script
 * ....
 */
record ShebangWithScript(String shebang, String script) {
    
    /**
     * Only #! at position 0 counts. "#!/bin/sh -e\necho x" gives the interpreter "/bin/sh -e" and
     * the script "echo x".
     */
    static Optional<ShebangWithScript> detectShebangLine(String script) {
        if (script.indexOf("#!") != 0) {
            return Optional.empty();
        }
        int nl = script.indexOf('\n');
        if (nl < 0) { // the shebang line alone, with no script after it
            return Optional.of(new ShebangWithScript(script.substring(2), ""));
        }
        String shebang = script.substring(2, nl); // first 2 chars is #!, this is shebang (maybe interpreter)
        String noShebangScript = script.substring(nl + 1); // strip shebang line from script;
        return Optional.of(new ShebangWithScript(shebang, noShebangScript));
    }

}
