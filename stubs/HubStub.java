// Stand-in for the hub's auth server and voice hub, which can't be had here: one JDK-only program
// on one port. Start: java stubs/HubStub.java [port]   (port 8787 by default)
//
// Auth:  POST /api/auth/register {"phone":…,"deviceId":…} and GET /api/auth/status?deviceId=…
//        answer {"status":"pending"|"approved"|"rejected"}. A device stays pending until the hub's
//        owner decides: POST /api/auth/approve?phone=… or POST /api/auth/reject?phone=…
// Voice: WebSocket /ws/voice?agent=<id>. Binary frames of 16 kHz mono 16-bit PCM come in; after
//        sound and about a second of quiet (or 15 s) it answers a transcript telling the length
//        and loudness heard, a reply naming the agent, and the audio it received as a WAV file.
import java.io.*;
import java.net.*;
import java.nio.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import static java.nio.charset.StandardCharsets.*;

public class HubStub {
    static final int RATE = 16000, LOUD = 1000, MAX_SAMPLES = 15 * RATE;
    static final Map<String, String> phones = new ConcurrentHashMap<>();   // deviceId -> phone
    static final Map<String, String> statuses = new ConcurrentHashMap<>(); // deviceId -> status

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Hub stand-in listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            URI uri = URI.create(request[1]);
            Map<String, String> query = new HashMap<>();
            for (String pair : Objects.toString(uri.getRawQuery(), "").split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && uri.getPath().equals("/ws/voice")) {
                voice(in, out, headers.get("sec-websocket-key"), query.getOrDefault("agent", "main"));
                return;
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String status = auth(request[0] + " " + uri.getPath(), query, new String(body, UTF_8));
            String json = status == null ? "{\"error\":\"not found\"}" : "{\"status\":\"" + status + "\"}";
            out.write(((status == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + json.getBytes(UTF_8).length
                    + "\r\nConnection: close\r\n\r\n" + json).getBytes(UTF_8));
        } catch (Exception e) {
            System.out.println("Connection ended: " + e);
        }
    }

    static String auth(String route, Map<String, String> query, String body) {
        switch (route) {
            case "POST /api/auth/register":
                String device = field(body, "deviceId"), phone = field(body, "phone");
                if (device == null || phone == null) return null;
                phones.put(device, phone);
                statuses.putIfAbsent(device, "pending");
                System.out.println("Device " + device + " (" + phone + "): " + statuses.get(device));
                return statuses.get(device);
            case "GET /api/auth/status":
                return statuses.get(Objects.toString(query.get("deviceId"), ""));
            case "POST /api/auth/approve":
                return decide(query.get("phone"), "approved");
            case "POST /api/auth/reject":
                return decide(query.get("phone"), "rejected");
            default:
                return null;
        }
    }

    /** Sets the status of every device registered with this phone; null when there is none. */
    static String decide(String phone, String status) {
        String result = null;
        for (Map.Entry<String, String> e : phones.entrySet()) {
            if (e.getValue().equals(phone)) {
                statuses.put(e.getKey(), status);
                result = status;
            }
        }
        return result;
    }

    static String field(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void voice(InputStream in, OutputStream out, String key, String agent) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF_8));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        DataInputStream data = new DataInputStream(in);
        boolean heard = false;
        int quiet = 0, samples = 0;
        double squares = 0;
        while (true) {
            int head = data.readUnsignedByte(), second = data.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) length = data.readUnsignedShort();
            else if (length == 127) length = data.readLong();
            byte[] mask = (second & 0x80) != 0 ? data.readNBytes(4) : null;
            byte[] payload = data.readNBytes((int) length);
            for (int i = 0; mask != null && i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = head & 0x0f;
            if (opcode == 8) { frame(out, 8, new byte[0]); return; }
            if (opcode == 9) frame(out, 10, payload);
            if (opcode != 2) continue;
            pcm.write(payload);
            for (int i = 0; i + 1 < payload.length; i += 2) {
                int sample = (short) ((payload[i] & 0xff) | (payload[i + 1] << 8));
                squares += (double) sample * sample;
                samples++;
                if (Math.abs(sample) > LOUD) { heard = true; quiet = 0; } else if (heard) quiet++;
            }
            if ((heard && quiet >= RATE) || samples >= MAX_SAMPLES) {
                if (!heard) {
                    text(out, "error", "message", "Não ouvi nada em " + MAX_SAMPLES / RATE + " s");
                } else {
                    double seconds = samples / (double) RATE;
                    double volume = Math.sqrt(squares / samples) / 32768 * 100;
                    text(out, "transcript", "text", String.format(Locale.ROOT,
                            "(%.1f s de áudio, volume %.0f%%)", seconds, volume));
                    text(out, "reply", "text", String.format(Locale.ROOT,
                            "Agente %s: recebi %.1f s de áudio.", agent, seconds));
                    frame(out, 2, wav(pcm.toByteArray()));
                }
                pcm.reset();
                heard = false;
                quiet = samples = 0;
                squares = 0;
            }
        }
    }

    static void text(OutputStream out, String type, String key, String value) throws IOException {
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        frame(out, 1, ("{\"type\":\"" + type + "\",\"" + key + "\":\"" + escaped + "\"}").getBytes(UTF_8));
    }

    static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(127);
            frame.write(ByteBuffer.allocate(8).putLong(payload.length).array());
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    static byte[] wav(byte[] pcm) {
        return ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(pcm.length)
                .put(pcm).array();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
