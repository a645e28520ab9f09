package com.fenvodex.appletEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.EncoderStandIn;

/** The encoder stand-in on the far end of a socat pty pair; port is the near end. */
public class EncoderPty implements AutoCloseable {

    public final String port;

    private final File dir;

    private final String[] args;

    private Process socat;

    private EncoderStandIn encoder;

    public EncoderPty(String... args) throws Exception {
        this.args = args;
        dir = Files.createTempDirectory("encoder").toFile();
        port = new File(dir, "dev").getPath();
        plug();
    }

    public void plug() throws Exception {
        File far = new File(dir, "encoder");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far).start();
        for (int i = 0; i < 100 && !(new File(port).exists() && far.exists()); i++) {
            Thread.sleep(20);
        }
        encoder = new EncoderStandIn(far.getPath(), Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        Thread t = new Thread(encoder);
        t.setDaemon(true);
        t.start();
    }

    public void unplug() throws Exception {
        socat.destroy();
        socat.waitFor();
        for (int i = 0; i < 100 && new File(port).exists(); i++) {
            Thread.sleep(20);
        }
    }

    /** A line to the stand-in's input: a badge put on or taken off. */
    public void badge(String line) throws IOException {
        encoder.command(line);
    }

    @Override
    public void close() throws Exception {
        unplug();
    }
}
