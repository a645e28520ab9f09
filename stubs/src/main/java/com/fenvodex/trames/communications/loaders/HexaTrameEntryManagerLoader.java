/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.loaders;

import com.fenvodex.trames.commun.TrameUndefined;
import com.fenvodex.trames.communications.TrameEntry;
import com.fenvodex.trames.communications.TrameEntryManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/** One whole frame in hex a line; blank lines are skipped. */
public class HexaTrameEntryManagerLoader extends AbstractTrameEntryManagerLoader {

    @Override
    public boolean load(TrameEntryManager manager, InputStream in) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    TrameUndefined t = new TrameUndefined();
                    t.iniWithStringFullData(line.trim());
                    manager.addTrameEntry(new TrameEntry(t));
                }
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Logger.getLogger(HexaTrameEntryManagerLoader.class.getName()).log(Level.INFO, null, e);
            return false;
        }
    }
}
