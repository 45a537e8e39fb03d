package printer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JinQiao receipt printer, a Bluetooth SPP device that can't be had here. It
 * attaches to the socket that MyService.connectDevice opens (in Robolectric the one shared
 * BluetoothSocket), reads the frames MyService.sendFrame writes (0x46 0xB9, code, 0x00, length of
 * one byte, or two for big frames, data, checksum high and low, 0x16), keeps their data, and
 * answers as MyService.startReceiver and sendFirmware expect: each answer goes back with the other
 * of the codes 0x68 / 0x6A. It is compiled for the tests, not into the app.
 */
public final class Printer implements Runnable {
    /** How long the printer waits after a city-data A block before it asks for the B blocks. */
    private static final int BLOCK_GAP_MS = 300;

    private final byte[] address;
    private final List<byte[]> frames = new ArrayList<>();
    private InputStream fromApp;
    private OutputStream toApp;
    private volatile boolean silent;
    private volatile boolean closed;
    private boolean afterBlockA;

    /**
     * @param address the three-byte city-data address the printer reports when asked (0x7F 0x49)
     */
    public Printer(byte[] address) {
        this.address = address;
    }

    /** Connects to the app's socket and starts answering. */
    public void attach(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(this, "printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** A silent printer still reads but answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void close() {
        closed = true;
    }

    /** The data of every well-formed frame received so far, in order. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                if (afterBlockA && !dataWithin(BLOCK_GAP_MS)) {
                    // The app has sent all A blocks and now waits for the printer to ask for B,
                    // answering its 0x6A frames.
                    afterBlockA = false;
                    answer(0x6A, new byte[]{0x02, 0x42});
                }
                readFrame();
            }
        } catch (IOException | InterruptedException e) {
            // The socket is gone: the printer stops.
        }
    }

    private boolean dataWithin(int millis) throws IOException, InterruptedException {
        for (int waited = 0; waited < millis; waited += 5) {
            if (fromApp.available() > 0) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    private void readFrame() throws IOException, InterruptedException {
        if (read() != 0x46 || read() != 0xB9) {
            return;
        }
        int code = read();
        if (read() != 0x00) {
            return;
        }
        // A one-byte length counts the six frame bytes and at least two data bytes; anything
        // smaller is the high byte of a two-byte length.
        int first = read();
        boolean big = first < 8;
        int frameLength = big ? (first << 8) | read() : first;
        byte[] data = new byte[frameLength - (big ? 7 : 6)];
        int sum = (frameLength >> 8) + (frameLength & 0xFF) + code;
        for (int i = 0; i < data.length; i++) {
            int b = read();
            data[i] = (byte) b;
            sum += b;
        }
        if (read() != ((sum >> 8) & 0xFF) || read() != (sum & 0xFF) || read() != 0x16) {
            return;
        }
        synchronized (this) {
            frames.add(data);
        }
        if (!silent) {
            answer(code, reply(data, big));
        }
    }

    private byte[] reply(byte[] data, boolean big) {
        int first = data[0] & 0xFF;
        if (big) {
            // A city-data B block or the closing address frame: ask for the next one.
            return new byte[]{0x02, 0x42};
        } else if (first == 0x7F && data[1] == 0x49) {
            return new byte[]{0x52, address[0], address[1], address[2]};
        } else if (first == 0x7F && data[1] == 0x42) {
            return new byte[]{0x7F, 0x52};
        } else if (first == 0x05 || first == 0x03) {
            return new byte[]{(byte) first};
        } else if (first == 0xA2 || first == 0x82) {
            afterBlockA = true;
            return new byte[]{0x02, 0x54};
        }
        return new byte[]{0x06};
    }

    private void answer(int code, byte[] data) throws InterruptedException {
        int replyCode = code == 0x6A ? 0x68 : 0x6A;
        byte[] frame = new byte[data.length + 8];
        frame[0] = 0x46;
        frame[1] = (byte) 0xB9;
        frame[2] = (byte) replyCode;
        frame[3] = 0x00;
        frame[4] = (byte) (data.length + 6);
        int sum = replyCode + data.length + 6;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = data[i];
            sum += data[i] & 0xFF;
        }
        frame[5 + data.length] = (byte) (sum >> 8);
        frame[6 + data.length] = (byte) sum;
        frame[7 + data.length] = 0x16;
        // The app reads each answer on a new thread; the pipe refuses writes while the last reader
        // has ended and the next has not started yet, so try again for a while.
        for (int tries = 0; tries < 400; tries++) {
            try {
                toApp.write(frame);
                toApp.flush();
                return;
            } catch (IOException e) {
                Thread.sleep(5);
            }
        }
    }

    private int read() throws IOException, InterruptedException {
        while (true) {
            try {
                int b = fromApp.read();
                if (b < 0) {
                    throw new IOException("closed");
                }
                return b;
            } catch (IOException e) {
                // "Pipe broken": the thread that last wrote has ended; the next write comes from
                // another. A closed pipe ends the printer.
                if (closed || "closed".equals(e.getMessage()) || "Pipe closed".equals(e.getMessage())) {
                    throw e;
                }
                Thread.sleep(5);
            }
        }
    }
}
