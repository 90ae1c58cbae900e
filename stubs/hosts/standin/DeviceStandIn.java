package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A plain stand-in of the AquaSmart pump controller, for tests and runs on this machine. It turns one
 * request packet into its reply packets from a small state that the requests change, and serves that
 * on TCP the way the device serves the app over Wi-Fi (the same reply() answers the USB path in tests).
 *
 * Packets are JSON text: requests {"sid":"9000","sad":..,"cmd":C,"data":D} where D is a string or an
 * object of "01".."NN" string fields; replies {"sid":"9000","sad":"0100","cmd":C,"data":D}. Errors
 * come without cmd: {"sid":"9000","sad":"0100","err":"NN"}. The schedule list is {{pkt},{pkt}}.
 *
 * Replies by command (data "0" means done, "1" refused, unless said otherwise):
 * 8275 wireless MAC as a decimal number; 8217 serial; 8215 licence; 8004 firmware version;
 * 8208 (data = phone UUID) "0" registered, "1" no owner yet, "2" owner but phone unknown, "3" phone list full;
 * 8228 01="1": serial 02 and licence 03 check; 01="2": buyer registration (02 admin password, 04 name,
 * 05 mobile, 06 e-mail) makes the owner; 8200 phone registration (02 UUID, 03 name, 04 mobile),
 * "1" without owner, "3" when full; 8210 {"01":uuid1,"02":name1,"03":uuid2,...}; 8211 (data = name) unregister;
 * 8212 admin password check; 8204 change (01 old, 02 new); 8213 forgot (01 licence, 02 new);
 * 8502 "1" unconfigured, else the stored 8501 fields; 8501 stores and echoes; 8533/8532 {"01" suction,
 * "02" presence}; 8520 {"01":"1","02":level1,"04":"2","05":level2}; 8519 {"02":average,"04":pump 1/0};
 * 2000/2001 pump on/off, answered with 2003 {"01":"1","02":pump 1/0,"03":time,"04":"2" (app)};
 * 8511 (data = yy-MM-dd-HH-mm-ss) one 8511 packet per stored notification (8510 fields 01 tank,
 * 02 number, 03 detail, 04 time, 05 source) newer than that time; 8102 sets the clock from
 * 01 dd-MM-yy-HH-mm-ss and 02 zone, 8103 gives them back in that form; 7009 the schedule list or err 18;
 * 7004 (01 "1", 02 id or "" to create, 03 state 1 on / 2 off / 3 delete, 04 exception, 05 start min,
 * 06 end min, 07 days) answers {"01":"1","02":id,"03":state}, or err 19 (full or unknown id to enable),
 * 20 (unknown id to disable), 21 (unknown id to delete); 8530/8531 {"01" dry run, "02" re-run};
 * 8540/8541 auto mode and 8542/8543 submersible mode "0"/"1"; 8019 stores the network fields, 8020
 * gives them back.
 *
 * Firmware: 8003 {"01": CRC, "02": version} answers 8003 "0" and opens a transfer. The image then
 * comes in frames "~" + 4-digit sequence number (from 0001) + image bytes as hex + "^"; a frame with
 * no bytes ends the image. Each frame is acknowledged with an 8-character status packet
 * "~" + code + the frame's 4-digit number + "^": OK stored (or, for the end frame, CRC matched and
 * the new version is in place, reported on 8004), NK frame refused (wrong number or not hex: send it
 * again), CE CRC mismatch at the end (version unchanged). The CRC is CRC-32 of the image bytes,
 * 8 hex digits, either case. In boot mode every other request is answered with a bare six-digit
 * packet (the firmware version's digits, zero-padded), until an upgrade succeeds.
 */
public class DeviceStandIn {

    public String serial = "AQ3W17040123";
    public String licence = "482177305519";
    public long wirelessMac = 0x00B00C3A5F21L;
    public String firmwareVersion = "01.2.5";
    public boolean bootMode = false;
    /** Registered phones, UUID to name, oldest first; the owner (buyer) is null until registered. */
    public Map<String, String> phones = new LinkedHashMap<>();
    public String ownerName = null, ownerMobile = "", ownerEmail = "";
    public int maxPhones = 5;
    public String adminPassword = "1234";
    /** The 8501 fields last saved; null while unconfigured. */
    public Map<String, String> tankSettings = null;
    public String suctionSensor = "1", presenceSensor = "2";
    public int tank1Level = 60, tank2Level = 40;
    public boolean pumpOn = false;
    /** Stored notifications, each with the 8510 fields. */
    public List<Map<String, String>> notifications = new ArrayList<>();
    public long clockOffsetMs = 0;
    public String timeZone = "GMT+0530";
    /** Schedules, each with the 7004 fields 01..07; at most three. */
    public List<Map<String, String>> schedules = new ArrayList<>();
    public int nextScheduleId = 1;
    public String dryRunMinutes = "30", reRunMinutes = "15";
    public String autoMode = "0", submersibleMode = "0";
    public Map<String, String> networkSettings = new LinkedHashMap<>();
    /** A cmd whose next request makes the device drop the link unanswered, as on a reset; then null. */
    public volatile String dropLinkOn = null;
    /** Every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private String fwCrc, fwNewVersion;
    private ByteArrayOutputStream fwImage;
    private int fwNextFrame;
    private ServerSocket server;
    private final List<Socket> links = new ArrayList<>();

    public DeviceStandIn() {
        networkSettings.put("01", "1");
        networkSettings.put("02", "AquaSmart_" + serial.substring(serial.length() - 4));
        networkSettings.put("03", "123456789");
    }

    /** Fills the tank settings as a one-tank (or two-tank) configuration saved from the app would. */
    public void configure(int tanks) {
        tankSettings = new LinkedHashMap<>();
        String[] values = {"1", "1", "Tank1     ", "1000", "1", "10", "1", "4", "0", "25-50-75-100"};
        for (int i = 0; i < values.length; i++) tankSettings.put(String.format("%02d", i + 1), values[i]);
        if (tanks == 2) {
            String[] second = {"1", "Tank2     ", "500", "1", "10", "3", "4", "0"};
            for (int i = 0; i < second.length; i++) tankSettings.put(String.format("%02d", i + 11), second[i]);
        }
    }

    public synchronized List<String> reply(String request) {
        requests.add(request);
        List<String> out = new ArrayList<>();
        request = request.trim();
        if (request.startsWith("~")) {
            out.add(frame(request));
            return out;
        }
        Map<String, Object> packet;
        try {
            packet = parse(request);
        } catch (RuntimeException e) {
            return out;
        }
        String cmd = str(packet.get("cmd"));
        Object data = packet.get("data");
        String text = data instanceof String ? ((String) data).trim() : "";
        Map<String, String> map = fields(data);
        if (bootMode && !cmd.equals("8003")) {
            out.add(String.format("%6s", firmwareVersion.replaceAll("\\D", "")).replace(' ', '0'));
            return out;
        }
        switch (cmd) {
            case "8275": out.add(packet(cmd, Long.toString(wirelessMac))); break;
            case "8217": out.add(packet(cmd, serial)); break;
            case "8215": out.add(packet(cmd, licence)); break;
            case "8004": out.add(packet(cmd, firmwareVersion)); break;
            case "8208": out.add(packet(cmd, phones.containsKey(text) ? "0" : ownerName == null ? "1"
                    : phones.size() >= maxPhones ? "3" : "2")); break;
            case "8228":
                if ("1".equals(map.get("01"))) {
                    out.add(packet(cmd, ok(serial.equals(trim(map.get("02"))) && licence.equals(trim(map.get("03"))))));
                } else {
                    adminPassword = trim(map.get("02"));
                    ownerName = trim(map.get("04"));
                    ownerMobile = trim(map.get("05"));
                    ownerEmail = trim(map.get("06"));
                    out.add(packet(cmd, "0"));
                }
                break;
            case "8200": {
                String uuid = trim(map.get("02"));
                String result = ownerName == null ? "1" : phones.size() >= maxPhones && !phones.containsKey(uuid) ? "3" : "0";
                if (result.equals("0")) phones.put(uuid, trim(map.get("03")));
                out.add(packet(cmd, result));
                break;
            }
            case "8210": {
                Map<String, String> list = new LinkedHashMap<>();
                for (Map.Entry<String, String> phone : phones.entrySet()) {
                    list.put(String.format("%02d", list.size() + 1), phone.getKey());
                    list.put(String.format("%02d", list.size() + 1), phone.getValue());
                }
                out.add(packet(cmd, list));
                break;
            }
            case "8211": {
                boolean removed = false;
                for (Iterator<String> it = phones.values().iterator(); it.hasNext(); ) {
                    if (it.next().equals(text)) {
                        it.remove();
                        removed = true;
                    }
                }
                out.add(packet(cmd, ok(removed)));
                break;
            }
            case "8212": out.add(packet(cmd, ok(adminPassword.equals(text)))); break;
            case "8204":
            case "8213": {
                boolean match = cmd.equals("8204") ? adminPassword.equals(trim(map.get("01"))) : licence.equals(trim(map.get("01")));
                if (match) adminPassword = trim(map.get("02"));
                out.add(packet(cmd, ok(match)));
                break;
            }
            case "8502": out.add(tankSettings == null ? packet(cmd, "1") : packet(cmd, tankSettings)); break;
            case "8501":
                tankSettings = map;
                out.add(packet(cmd, map));
                break;
            case "8532":
                suctionSensor = map.get("01");
                presenceSensor = map.get("02");
                // fall through: the reply is the same as the reading
            case "8533": out.add(packet(cmd, fields("01", suctionSensor, "02", presenceSensor))); break;
            case "8520": out.add(packet(cmd, fields("01", "1", "02", "" + tank1Level, "04", "2", "05", "" + tank2Level))); break;
            case "8519": {
                int level = tankSettings != null && tankSettings.containsKey("12") ? (tank1Level + tank2Level) / 2 : tank1Level;
                out.add(packet(cmd, fields("01", "1", "02", "" + level, "04", pumpOn ? "1" : "0")));
                break;
            }
            case "2000":
            case "2001":
                pumpOn = cmd.equals("2000");
                out.add(packet("2003", fields("01", "1", "02", pumpOn ? "1" : "0", "03", now("yy-MM-dd-HH-mm-ss"), "04", "2")));
                break;
            case "8511":
                for (Map<String, String> notification : notifications) {
                    if (notification.get("04").compareTo(text) > 0) out.add(packet(cmd, notification));
                }
                break;
            case "8102":
                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy-HH-mm-ss");
                    clockOffsetMs = format.parse(map.get("01")).getTime() - System.currentTimeMillis();
                    timeZone = trim(map.get("02"));
                    out.add(packet(cmd, "0"));
                } catch (Exception e) {
                    out.add(packet(cmd, "1"));
                }
                break;
            case "8103": out.add(packet(cmd, fields("01", now("dd-MM-yy-HH-mm-ss"), "02", timeZone))); break;
            case "7009": {
                if (schedules.isEmpty()) {
                    out.add(error("18"));
                    break;
                }
                StringBuilder list = new StringBuilder("{");
                for (Map<String, String> schedule : schedules) {
                    list.append(list.length() > 1 ? "," : "").append(packet(cmd, schedule));
                }
                out.add(list.append("}").toString());
                break;
            }
            case "7004": out.add(schedule(map)); break;
            case "8530":
                dryRunMinutes = map.get("01");
                reRunMinutes = map.get("02");
                // fall through
            case "8531": out.add(packet(cmd, fields("01", dryRunMinutes, "02", reRunMinutes))); break;
            case "8540": autoMode = text; // fall through
            case "8541": out.add(packet(cmd, autoMode)); break;
            case "8542": submersibleMode = text; // fall through
            case "8543": out.add(packet(cmd, submersibleMode)); break;
            case "8019":
                networkSettings = map;
                out.add(packet(cmd, "0"));
                break;
            case "8020": out.add(packet(cmd, networkSettings)); break;
            case "8003":
                fwCrc = map.get("01");
                fwNewVersion = map.get("02");
                fwImage = new ByteArrayOutputStream();
                fwNextFrame = 1;
                out.add(packet(cmd, ok(fwCrc != null && fwNewVersion != null)));
                break;
            default:
                break;
        }
        return out;
    }

    private String schedule(Map<String, String> request) {
        String id = trim(request.get("02"));
        String state = request.get("03");
        Map<String, String> found = null;
        for (Map<String, String> schedule : schedules) {
            if (schedule.get("02").equals(id)) found = schedule;
        }
        if (id.isEmpty()) {
            if (schedules.size() >= 3) return error("19");
            found = new LinkedHashMap<>(request);
            found.put("02", "" + nextScheduleId++);
            schedules.add(found);
        } else if (found == null) {
            return error("3".equals(state) ? "21" : "2".equals(state) ? "20" : "19");
        } else if ("3".equals(state)) {
            schedules.remove(found);
        } else {
            found.putAll(request);
        }
        return packet("7004", fields("01", "1", "02", found.get("02"), "03", state));
    }

    private String frame(String frame) {
        String number = frame.length() >= 5 ? frame.substring(1, 5) : "0000";
        String hex = frame.length() >= 6 ? frame.substring(5, frame.length() - 1) : "";
        boolean inOrder = fwImage != null && frame.endsWith("^") && number.equals(String.format("%04d", fwNextFrame));
        if (!inOrder || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) return "~NK" + number + "^";
        fwNextFrame++;
        if (!hex.isEmpty()) {
            for (int i = 0; i < hex.length(); i += 2) fwImage.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            return "~OK" + number + "^";
        }
        CRC32 crc = new CRC32();
        crc.update(fwImage.toByteArray());
        fwImage = null;
        if (!String.format("%08X", crc.getValue()).equalsIgnoreCase(fwCrc.trim())) return "~CE" + number + "^";
        firmwareVersion = fwNewVersion.trim();
        bootMode = false;
        return "~OK" + number + "^";
    }

    /** Serves reply() on a loopback TCP port (0 = any free port) and returns the bound port. */
    public int serve(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    synchronized (links) {
                        links.add(socket);
                    }
                    Thread connection = new Thread(() -> talk(socket), "DeviceStandIn-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "DeviceStandIn-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Stops serving and drops every open link (the app then sees the device go away). */
    public void close() throws IOException {
        if (server != null) server.close();
        synchronized (links) {
            for (Socket link : links) link.close();
            links.clear();
        }
    }

    /** Writes text to every open link in one write, as the device does when it pushes a packet. */
    public void send(String text) throws IOException {
        synchronized (links) {
            for (Socket link : links) {
                link.getOutputStream().write(text.getBytes("UTF-8"));
                link.getOutputStream().flush();
            }
        }
    }

    /** Splits the incoming text into {...} packets and ~...^ frames and writes each reply as one write. */
    private void talk(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buffer = new byte[4096];
            int n;
            while (!server.isClosed() && (n = in.read(buffer)) > 0) {
                pending.append(new String(buffer, 0, n, "UTF-8"));
                String request;
                while ((request = next(pending)) != null) {
                    if (dropLinkOn != null && request.contains("\"cmd\":\"" + dropLinkOn + "\"")) {
                        dropLinkOn = null;
                        requests.add(request);
                        return;
                    }
                    for (String reply : reply(request)) {
                        out.write(reply.getBytes("UTF-8"));
                        out.flush();
                        Thread.sleep(30);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone; the app reconnects
        } finally {
            synchronized (links) {
                links.remove(socket);
            }
        }
    }

    private static String next(StringBuilder pending) {
        int start = 0;
        while (start < pending.length() && pending.charAt(start) != '{' && pending.charAt(start) != '~') start++;
        pending.delete(0, start);
        if (pending.length() == 0) return null;
        int end = -1;
        if (pending.charAt(0) == '~') {
            end = pending.indexOf("^");
        } else {
            int depth = 0;
            boolean quoted = false;
            for (int i = 0; i < pending.length() && end < 0; i++) {
                char c = pending.charAt(i);
                if (c == '"' && (i == 0 || pending.charAt(i - 1) != '\\')) quoted = !quoted;
                else if (!quoted && c == '{') depth++;
                else if (!quoted && c == '}' && --depth == 0) end = i;
            }
        }
        if (end < 0) return null;
        String request = pending.substring(0, end + 1);
        pending.delete(0, end + 1);
        return request;
    }

    private String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + clockOffsetMs));
    }

    private static String ok(boolean done) {
        return done ? "0" : "1";
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : "";
    }

    private static Map<String, String> fields(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> fields(Object data) {
        Map<String, String> map = new LinkedHashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) map.put(e.getKey(), str(e.getValue()));
        }
        return map;
    }

    private static String packet(String cmd, Object data) {
        return "{\"sid\":\"9000\",\"sad\":\"0100\",\"cmd\":\"" + cmd + "\",\"data\":" + json(data) + "}";
    }

    private static String error(String err) {
        return "{\"sid\":\"9000\",\"sad\":\"0100\",\"err\":\"" + err + "\"}";
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (!(value instanceof Map)) {
            return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : ((Map<String, ?>) value).entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
        }
        return sb.append('}').toString();
    }

    /** Reads one JSON object of strings, nulls and nested objects (all a request holds). */
    static Map<String, Object> parse(String text) {
        int[] at = {0};
        Object value = value(text, at);
        if (!(value instanceof Map)) throw new IllegalArgumentException("not an object: " + text);
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    private static Object value(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == '}') {
                at[0]++;
                return map;
            }
            while (true) {
                String key = (String) value(s, at);
                skip(s, at);
                at[0]++; // ':'
                map.put(key, value(s, at));
                skip(s, at);
                if (s.charAt(at[0]++) == '}') return map;
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                if (s.charAt(at[0]) == '\\') at[0]++;
                sb.append(s.charAt(at[0]));
            }
            at[0]++;
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return word.equals("null") ? null : word;
    }

    private static void skip(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    /**
     * Serves the stand-in until stopped. Options: --port N (default 8080), --levels L1[,L2],
     * --configured [1|2] (tanks), --owner NAME, --phone UUID[=NAME] (repeatable; a phone needs an
     * owner, so the first one makes "Owner" the owner when none is given), --firmware VERSION, --boot.
     */
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        int port = 8080;
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            String value = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "";
            switch (option) {
                case "--port": port = Integer.parseInt(value); break;
                case "--levels": {
                    String[] levels = value.split(",");
                    device.tank1Level = Integer.parseInt(levels[0]);
                    if (levels.length > 1) device.tank2Level = Integer.parseInt(levels[1]);
                    break;
                }
                case "--configured": device.configure(value.equals("2") ? 2 : 1); break;
                case "--owner": device.ownerName = value; break;
                case "--phone": {
                    String[] phone = value.split("=", 2);
                    device.phones.put(phone[0], phone.length > 1 ? phone[1] : "Phone" + (device.phones.size() + 1));
                    if (device.ownerName == null) device.ownerName = "Owner";
                    break;
                }
                case "--firmware": device.firmwareVersion = value; break;
                case "--boot": device.bootMode = true; break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        System.out.println("DeviceStandIn serving on 127.0.0.1:" + device.serve(port));
        Thread.currentThread().join();
    }
}
