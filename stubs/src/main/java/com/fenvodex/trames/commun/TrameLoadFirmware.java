/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.commun;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.commun.DataLoadFirmware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads a firmware image: build() cuts the file into memory pages, each sent as a child frame
 * (TYPE 0x0004: page number on two bytes, then the page); this frame, sent last, tells the boot
 * loader which application to start.
 */
public class TrameLoadFirmware extends AbstractTrame<DataLoadFirmware, DataDefinition> {

    public static final int TYPE = 0x0003;

    public static final int TYPE_BLOCK = 0x0004;

    public static final int PAGE_SIZE = 128;

    private boolean cleanOnBuild = true;

    public TrameLoadFirmware() {
        super(TYPE, new DataLoadFirmware(), new DataDefinition());
    }

    public void setCleanOnBuild(boolean cleanOnBuild) {
        this.cleanOnBuild = cleanOnBuild;
    }

    /**
     * @return false when the file cannot be read
     */
    public boolean build() {
        if (cleanOnBuild) {
            getChilds().clear();
        }
        try {
            byte[] image = Files.readAllBytes(new File(getRequest().fileName.getValue()).toPath());
            for (int page = 0; page * PAGE_SIZE < image.length; page++) {
                int n = Math.min(PAGE_SIZE, image.length - page * PAGE_SIZE);
                byte[] block = new byte[n + 2];
                System.arraycopy(image, page * PAGE_SIZE, block, 2, n);
                block[0] = (byte) (page >> 8);
                block[1] = (byte) page;
                getChilds().add(new TrameUndefined(TYPE_BLOCK, block));
            }
            return true;
        } catch (IOException e) {
            Logger.getLogger(TrameLoadFirmware.class.getName()).log(Level.INFO, null, e);
            return false;
        }
    }
}
