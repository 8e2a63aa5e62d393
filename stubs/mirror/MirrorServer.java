package mirror;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the content mirror servers, which can't be had. The app reaches it through its
 * proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it answers for any
 * mirror host, under /ope/:
 *   mcup_COUNTER-VERSION-CC.html?p2=..&p3=..  the data file, built from the folder
 *   banners/CC.png                             the folder's banner.png
 *   mcup_userid.php?p1=..&p2=..&p3=DEVICE      an 8-digit user id, one per device
 *   mcup_hmatch_CC-MM-DD.hist                  the folder's file of that name, 404 when none
 * It reads its folder again on every request. The folder holds:
 *   mirror.properties  live (1 while a match is being played, else 0), counter (8 digits),
 *                      type (0 data, 1 message and data, 9 message only), message,
 *                      offer (a version offer: MODE ADDRESS DEVICE-ID...), and down (hosts that
 *                      answer 503)
 *   slotN.txt          the records of slot N, a line each: its id (1..), a space, its bytes;
 *                      a match (slot 2) is TT + goals + '-' + goals + TT, TT a team id, a goal
 *                      not a digit while it is not played
 * The data file is: the live byte, the type, the message (200 bytes) unless the type is 0,
 * '0' or '0' + the offer's mode then its address (40 bytes), the byte length of its entries
 * and the entries (an index byte and 5 bytes of device id); then per slot '0' + N, the record
 * count (3 digits) and per record its size (4 digits) and bytes; then the trailer: counter (8),
 * record count (3), key (19: the sum of the unsigned bytes of the records of slots 1 to 6) and
 * the total length (5).
 * Start: java stubs/mirror/MirrorServer.java PORT FOLDER
 */
public final class MirrorServer
{
    private final File folder;
    private final HttpServer server;
    private final Map<String, String> userIds = new HashMap<>();

    public MirrorServer(int port, File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ope/", this::handle);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException
    {
        MirrorServer mirror = new MirrorServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("mirror stand-in on 127.0.0.1:" + mirror.port());
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Properties settings = new Properties();
        File file = new File(folder, "mirror.properties");
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                settings.load(in);
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String name = exchange.getRequestURI().getPath().substring("/ope/".length());
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        if (host != null && (" " + settings.getProperty("down", "") + " ").contains(" " + host + " "))
        {
            answer(exchange, 503, new byte[0]);
            return;
        }
        if (name.startsWith("banners/"))
        {
            body = read(new File(folder, "banner.png"));
        }
        else if (name.equals("mcup_userid.php"))
        {
            String device = query.substring(query.indexOf("p3=") + 3);
            synchronized (userIds)
            {
                userIds.putIfAbsent(device, String.valueOf(10000001 + userIds.size()));
                body = userIds.get(device).getBytes(StandardCharsets.US_ASCII);
            }
        }
        else if (name.startsWith("mcup_hmatch_"))
        {
            body = read(new File(folder, name));
        }
        else if (name.startsWith("mcup_"))
        {
            body = data(settings);
        }
        if (body == null)
        {
            answer(exchange, 404, new byte[0]);
        }
        else
        {
            answer(exchange, 200, body);
        }
    }

    private byte[] data(Properties settings) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(settings.getProperty("live", "0").charAt(0));
        char type = settings.getProperty("type", "0").charAt(0);
        out.write(type);
        if (type != '0')
        {
            out.write(pad(settings.getProperty("message", ""), 200));
        }
        String offer = settings.getProperty("offer", "").trim();
        if (offer.isEmpty())
        {
            out.write('0');
        }
        else
        {
            String[] words = offer.split("\\s+");
            out.write('0' + Integer.parseInt(words[0]));
            out.write(pad(words[1], 40));
            out.write(6 * (words.length - 2));
            for (int i = 2; i < words.length; i++)
            {
                out.write(i - 1);
                out.write(pad(words[i], 5));
            }
        }
        int count = 0;
        long key = 0;
        for (int slot = 0; slot <= 10; slot++)
        {
            File file = new File(folder, "slot" + slot + ".txt");
            if (!file.exists())
            {
                continue;
            }
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            lines.removeIf(String::isEmpty);
            out.write('0' + slot);
            out.write(ascii(String.format("%03d", lines.size())));
            for (String line : lines)
            {
                int space = line.indexOf(' ');
                byte[] content = line.substring(space + 1).getBytes(StandardCharsets.ISO_8859_1);
                byte[] record = new byte[content.length + 1];
                record[0] = (byte) Integer.parseInt(line.substring(0, space));
                System.arraycopy(content, 0, record, 1, content.length);
                out.write(ascii(String.format("%04d", record.length)));
                out.write(record);
                count++;
                for (int i = 0; slot >= 1 && slot <= 6 && i < record.length; i++)
                {
                    key += record[i] & 0xFF;
                }
            }
        }
        String counter = settings.getProperty("counter", "00000001");
        out.write(ascii(counter + String.format("%03d%019d%05d", count, key, out.size() + counter.length() + 27)));
        return out.toByteArray();
    }

    private static byte[] pad(String text, int length)
    {
        byte[] padded = new byte[length];
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(bytes, 0, padded, 0, Math.min(length, bytes.length));
        return padded;
    }

    private static byte[] ascii(String text)
    {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] read(File file) throws IOException
    {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
