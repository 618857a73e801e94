// Stand-in for the GL TM and glossary server that RemoteTmConnectorSocket talks to: the
// binary TCP protocol (159-byte login record, masked by CryptHelper when the connection is
// encrypted; the XOR keystream of RemoteTmCrypterSocket seeded with the record's crypt code on
// both directions afterwards; 8-byte command headers; status and result messages in UTF-16LE)
// over one in-memory TM and glossary. It answers the commands the client sends: languages, name,
// version, parameters, count, leverage (5), concordance (15 with paged replies, 66), get, add and
// delete TU, walk (17/18), and glossary search, add, delete and block reads.
package org.brarimex.stubs.gltm;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.brarimex.tm3.gltm.remotetm.RemoteTmCrypterSocket;

/**
 * Accepts loopback connections on a daemon acceptor thread and serves each client on its own
 * daemon thread, which checks the login record, replies with the refusal code and then loops over
 * 8-byte headers until the client disconnects. Every connection has its own Session holding its
 * fuzzy threshold, concordance index, admin flag, glossary direction, walk and block cursors and
 * pending concordance pages. The TU and term lists are shared by all sessions, and commands on
 * them run inside synchronized(this). Closing the server stops new connections, but sessions
 * already open keep running.
 */
public final class GlStubServer implements Closeable {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final ServerSocket _socket;
    private final String _user;
    private final String _password;
    private final String _adminPassword;
    private final String _source;
    private final String _target;
    /** TU fields as the client writes them: date, user, id, source locale, source, target locale, target, attr1-4. */
    private final List<String[]> _tus = new ArrayList<>();
    /** source, target, description */
    private final List<String[]> _terms = new ArrayList<>();
    private int _nextId = 1;

    /** Port 0 takes a free port. */
    public GlStubServer(int port, String user, String password, String adminPassword, String source, String target)
            throws IOException {
        _user = user;
        _password = password;
        _adminPassword = adminPassword;
        _source = source;
        _target = target;
        _socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!_socket.isClosed()) {
                try {
                    Socket client = _socket.accept();
                    Thread session = new Thread(() -> serve(client));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Usage: GlStubServer port user password adminPassword sourceLocale targetLocale */
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("Usage: GlStubServer <port> <user> <password> <adminPassword> <source> <target>");
            System.exit(1);
        }
        GlStubServer server = new GlStubServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5]);
        System.out.println("GL stand-in on wf://" + args[1] + ":" + args[2] + "@127.0.0.1:" + server.getPort() + "/wg");
        Thread.currentThread().join();
    }

    public int getPort() {
        return _socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        _socket.close();
    }

    /** State of one logged-in connection. */
    private final class Session {
        final RemoteTmCrypterSocket io;
        int threshold = 65; // the server's value, 10 below the client's
        int index; // concordance index: 0 source, 1 target
        boolean admin;
        boolean inverted; // glossary pair activated target>source
        int walk;
        int block;
        final List<String> pages = new ArrayList<>();

        Session(RemoteTmCrypterSocket io) {
            this.io = io;
        }

        void send(int net, int cmd, byte[] payload) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 1).put((byte) net).put((byte) cmd).put((byte) 0);
            b.putInt(net == 3 ? payload.length - 8 : 0).put(payload);
            io.write(b.array());
        }

        void status(int cmd, int code) throws IOException {
            send(2, cmd, new byte[] { (byte) code, (byte) cmd, 0, 0 });
        }

        void result(int cmd, long pointer, String text) throws IOException {
            byte[] s = (text + "\0").getBytes(StandardCharsets.UTF_16LE);
            send(3, cmd, ByteBuffer.allocate(8 + s.length).order(ByteOrder.LITTLE_ENDIAN).putLong(pointer).put(s).array());
        }

        void reply(int cmd, String text) throws IOException {
            result(cmd, 0, text);
            status(cmd, 1);
        }

        void command(int cmd, String arg) throws IOException {
            String[] f = arg.split("\t", -1);
            switch (cmd) {
            case 35 -> reply(cmd, _source + ">" + _target);
            case 21 -> reply(cmd, "stand-in TM");
            case 28 -> reply(cmd, "GL stand-in 1.0");
            case 48 -> status(cmd, 1);
            case 49 -> status(cmd, setParameters(arg));
            case 50 -> reply(cmd, parameter(arg));
            case 20 -> { result(cmd, _tus.size(), ""); status(cmd, 1); }
            case 5 -> reply(cmd, leverage(arg));
            case 8 -> reply(cmd, lines(_tus.stream().filter(t -> t[4].equals(f[4]) && t[6].equals(f[6])), ""));
            case 10 -> {
                f[2] = String.valueOf(_nextId++);
                _tus.add(f);
                status(cmd, 1);
            }
            case 11 -> {
                boolean any = !_tus.isEmpty();
                if (any) {
                    _tus.remove(_tus.size() - 1);
                }
                status(cmd, any ? 1 : 33);
            }
            case 9 -> status(cmd, _tus.removeIf(t -> t[4].equals(f[4]) && t[6].equals(f[6])) ? 1 : 33);
            case 17 -> { walk = 0; status(cmd, 1); }
            case 18 -> reply(cmd, walk < _tus.size() ? String.join("\t", _tus.get(walk++)) : "000");
            case 15 -> {
                pages.clear();
                List<String[]> found = _tus.stream().filter(t -> matches(t[4 + 2 * index], arg, false)).toList();
                for (int i = 0; i < found.size(); i += 10) {
                    pages.add(lines(found.subList(i, Math.min(found.size(), i + 10)).stream(), "\r\n"));
                }
                status(cmd, 1);
            }
            case 66 -> reply(cmd, concordance(arg.split("\r", -1)));
            case 51 -> reply(cmd, _terms.stream().filter(t -> matches(arg, t[inverted ? 1 : 0], true))
                    .map(t -> (inverted ? t[1] + "\t" + t[0] : t[0] + "\t" + t[1]) + "\t\t" + t[2]).collect(Collectors.joining("\r")));
            case 52 -> { _terms.add(new String[] { f[0], f[1], f.length > 3 ? f[3] : "" }); status(cmd, 1); }
            case 53 -> status(cmd, _terms.removeIf(t -> t[0].equals(f[0]) && t[1].equals(f[1])) ? 1 : 30);
            case 67 -> {
                block = arg.equals("0") ? 0 : block;
                List<String[]> next = _terms.subList(Math.min(block, _terms.size()), Math.min(block + 10, _terms.size()));
                block += next.size();
                reply(cmd, next.isEmpty() ? "000" : next.stream().map(t -> t[0] + "\t" + t[1] + "\t\t" + t[2]).collect(Collectors.joining("\r")));
            }
            default -> status(cmd, 54);
            }
        }

        int setParameters(String arg) {
            int code = 1;
            for (String pair : arg.split(";")) {
                String key = pair.substring(0, Math.max(0, pair.indexOf('=')));
                String value = pair.substring(pair.indexOf('=') + 1);
                switch (key) {
                case "FuzzyThreshold" -> threshold = Integer.parseInt(value);
                case "IndexUsed" -> index = Integer.parseInt(value);
                case "LangID" -> inverted = value.toLowerCase().startsWith(_target.toLowerCase() + ">");
                case "IsAdmin" -> {
                    admin = value.equals(_adminPassword);
                    code = admin || value.equals("0") ? code : 16;
                }
                default -> { } // SearchDepth, OverrideTU, tmPassword, GloPassword: every user may write
                }
            }
            return code;
        }

        String parameter(String name) {
            return switch (name) {
            case "FuzzyThreshold" -> name + "=" + threshold;
            case "IsReadWrite", "IsGloReadWrite" -> name + "=1"; // every user may write
            case "tmPassword", "GloPassword" -> name + "=0"; // 0: the password given is right
            case "IsAdmin" -> name + "=" + (admin ? 1 : 0);
            case "IndexUsed" -> name + "=" + index;
            case "CountEntries" -> "CountEntriesID=" + _terms.size();
            default -> name + "=";
            };
        }

        /** TUs whose source is at least as similar as the client's threshold, best first, score before the date. */
        String leverage(String segment) {
            return _tus.stream().map(t -> new Object[] { similarity(segment, t[4]), t })
                    .filter(m -> (int) m[0] >= threshold + 10).sorted(Comparator.comparingInt(m -> -(int) m[0]))
                    .map(m -> String.format("%03d", (int) m[0]) + String.join("\t", (String[]) m[1]))
                    .collect(Collectors.joining("\r\n"));
        }

        /** Settings line, source query, target query: a page of the TUs matching both sides, after three count lines. */
        String concordance(String[] query) {
            List<String[]> found = _tus.stream().filter(t -> (query[1].isBlank() || matches(t[4], query[1], false))
                    && (query[2].isBlank() || matches(t[6], query[2], false))).toList();
            int offset = Integer.parseInt(query[0].replaceAll("(?s).*PageOffset=(\\d+).*", "$1"));
            int length = Integer.parseInt(query[0].replaceAll("(?s).*PageLength=(\\d+).*", "$1"));
            List<String[]> page = found.subList(Math.min(offset, found.size()), Math.min(offset + length, found.size()));
            return found.size() + "\r" + offset + "\r" + page.size() + "\r" + (page.isEmpty() ? "000" : lines(page.stream(), "\r"));
        }
    }

    private void serve(Socket client) {
        try (client) {
            RemoteTmCrypterSocket io = new RemoteTmCrypterSocket(client.getInputStream(), client.getOutputStream());
            byte[] login = read(io, 159);
            int code = ByteBuffer.wrap(login, 120, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (login[157] == 1) { // encrypted: login, version, password and address are masked
                RemoteTmCrypterSocket unmask = new RemoteTmCrypterSocket(new ByteArrayInputStream(login, 0, 120), null);
                unmask.initializeKey(code);
                System.arraycopy(read(unmask, 120), 0, login, 0, 120);
            }
            io.initializeKey(code);
            byte[] ip = InetAddress.getByName(text(login, 104, 16, StandardCharsets.US_ASCII)).getAddress();
            int refused = !_user.equals(text(login, 0, 44, StandardCharsets.UTF_16LE)) ? 27
                    : !_password.equals(text(login, 52, 52, StandardCharsets.UTF_16LE)) ? 26 : 0;
            // the client takes the last two address bytes back as its login token
            io.write(new byte[] { ip[3], ip[2], 0, (byte) refused });
            if (refused != 0) {
                return;
            }
            Session session = new Session(io);
            while (true) {
                byte[] header = read(io, 8);
                int size = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String arg = header[1] == 1 && size > 0 ? text(read(io, size), 0, size, StandardCharsets.UTF_16LE) : "";
                synchronized (this) {
                    if (header[1] == 4) { // the next page of a concordance
                        session.result(header[2], 0, session.pages.isEmpty() ? "000" : session.pages.remove(0));
                    } else if (header[1] == 1) {
                        session.command(header[2], arg);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] read(RemoteTmCrypterSocket io, int length) throws IOException {
        byte[] b = new byte[length];
        for (int off = 0; off < length;) {
            int n = io.read(b, off, length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return b;
    }

    private static String text(byte[] b, int offset, int length, java.nio.charset.Charset charset) {
        String s = new String(b, offset, length, charset);
        return s.indexOf('\0') < 0 ? s : s.substring(0, s.indexOf('\0'));
    }

    private static String lines(java.util.stream.Stream<String[]> tus, String separator) {
        return tus.map(t -> String.join("\t", t)).collect(Collectors.joining(separator));
    }

    /**
     * Case-insensitive: the whole query as a word of the text (a glossary lookup), or any query
     * token (Lucene term, prefix or phrase syntax; "-" tokens excluded) inside the text.
     */
    public static boolean matches(String text, String query, boolean wholeQuery) {
        String t = text.toLowerCase();
        if (wholeQuery) {
            return Pattern.compile("\\b" + Pattern.quote(query.toLowerCase()) + "\\b").matcher(t).find();
        }
        Matcher m = TOKEN.matcher(query.toLowerCase());
        while (m.find()) {
            String word = (m.group(1) != null ? m.group(1) : m.group(2)).replaceAll("^\\+|\\*$", "");
            if (!word.isEmpty() && !word.startsWith("-") && t.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** 100 for equal text, falling with the character edit distance. */
    public static int similarity(String a, String b) {
        a = a.toLowerCase();
        b = b.toLowerCase();
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int up = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = up;
            }
        }
        return 100 - 100 * row[b.length()] / Math.max(1, Math.max(a.length(), b.length()));
    }
}
