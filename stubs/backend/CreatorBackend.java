/*
 * Stand-in for the app's creator back end, which cannot be had here. It keeps creators, merchants,
 * withdrawal records and uploaded files in memory, loaded from stubs/backend-data.json, and answers
 * the app's requests under <host>/prod-api and <host>/creator/version.json from that state.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=backend.CreatorBackend -Dexec.classpathScope=test -Dexec.args=8088
 */
package backend;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreatorBackend extends NanoHTTPD {
    private static final String API = "/prod-api/rongtong/app/creator";

    private final Path dir;
    private JSONObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();

    public CreatorBackend(int port, Path dir) throws IOException {
        super("127.0.0.1", port);
        this.dir = dir;
        reset();
    }

    public static void main(String[] args) throws Exception {
        CreatorBackend backend = new CreatorBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8088, Paths.get("stubs"));
        backend.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Creator back-end stand-in on http://127.0.0.1:" + backend.getListeningPort());
    }

    /** Loads the state anew from the data file, dropping all changes and uploads. */
    public synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dir.resolve("backend-data.json")), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("stubs/backend-data.json is not valid JSON", e);
        }
        uploads.clear();
    }

    /** The live state, as the platform's review side would change it. */
    public synchronized JSONObject data() {
        return data;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            Map<String, String> query = session.getParms();
            String path = session.getUri();
            if (path.startsWith("/files/")) {
                return file(path.substring("/files/".length()));
            }
            if (path.equals("/creator/version.json")) {
                return version(session.getHeaders().get("host"));
            }
            String body = files.get("postData");
            JSONObject in = body != null ? new JSONObject(body) : new JSONObject();
            switch (path.startsWith(API) ? path.substring(API.length()) : path) {
                case "/login": return login(in);
                case "/profile": return profile(query.get("tenantId"));
                case "/payment-config/save": return savePayment(in);
                case "/upload-qr": return uploadQr(query.get("tenantId"), query.get("type"), files.get("file"));
                case "/merchants/list": return ok(data.getJSONArray("merchants"));
                case "/withdraw/apply": return applyWithdraw(in);
                case "/withdraw/records": return records(query.get("creatorTenantId"));
                default: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        } catch (IOException | ResponseException | JSONException e) {
            return refuse(500, "请求无法处理: " + e.getMessage());
        }
    }

    private Response login(JSONObject in) throws JSONException {
        JSONObject creator = creator(in.optString("tenantId"));
        if (creator == null || !creator.getString("password").equals(in.optString("password"))) {
            return refuse(401, "创作者识别码或密码错误");
        }
        JSONObject out = new JSONObject();
        out.put("token", "creator-" + creator.getString("tenantId") + "-" + System.nanoTime());
        for (String key : new String[]{"companyName", "avatar", "contactUser"}) {
            out.put(key, creator.get(key));
        }
        return ok(out);
    }

    private Response profile(String tenantId) throws JSONException {
        JSONObject creator = creator(tenantId);
        if (creator == null) {
            return refuse(404, "创作者不存在");
        }
        JSONObject out = new JSONObject(creator.toString());
        out.remove("password");
        return ok(out);
    }

    private Response savePayment(JSONObject in) throws JSONException {
        JSONObject creator = creator(in.optString("tenantId"));
        if (creator == null) {
            return refuse(404, "创作者不存在");
        }
        for (String key : new String[]{"payeeName", "alipayAccount", "alipayQrCode", "wechatQrCode"}) {
            creator.put(key, in.optString(key, ""));
        }
        return ok(null);
    }

    private Response uploadQr(String tenantId, String type, String tempFile) throws IOException, JSONException {
        if (creator(tenantId) == null || tempFile == null) {
            return refuse(400, "上传收款码失败：缺少创作者或文件");
        }
        String name = "qr-" + type + "-" + tenantId + "-" + (uploads.size() + 1) + ".jpg";
        uploads.put(name, Files.readAllBytes(Paths.get(tempFile)));
        JSONObject out = new JSONObject();
        out.put("code", 200);
        out.put("msg", "上传成功");
        out.put("url", "/files/" + name);
        return json(out);
    }

    private Response applyWithdraw(JSONObject in) throws JSONException {
        JSONObject creator = creator(in.optString("creatorTenantId"));
        JSONObject merchant = merchant(in.optString("merchantTenantId"));
        if (creator == null || merchant == null) {
            return refuse(400, creator == null ? "创作者不存在" : "代售商户不存在");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(in.optString("amount"));
        } catch (NumberFormatException e) {
            return refuse(400, "提现金额格式不正确");
        }
        BigDecimal balance = new BigDecimal(creator.getString("withdrawableBalance"));
        if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
            return refuse(400, "提现金额须大于 0 且不超过可提现余额");
        }
        creator.put("withdrawableBalance", balance.subtract(amount).doubleValue());

        JSONArray records = data.getJSONArray("records");
        long settleId = 1;
        for (int i = 0; i < records.length(); i++) {
            settleId = Math.max(settleId, records.getJSONObject(i).getLong("settleId") + 1);
        }
        Date now = new Date();
        JSONObject record = new JSONObject();
        record.put("settleId", settleId);
        record.put("orderNo", "RT" + new SimpleDateFormat("yyyyMMddHHmm").format(now) + String.format("%03d", settleId));
        record.put("creatorTenantId", creator.getString("tenantId"));
        record.put("merchantTenantId", merchant.getString("tenantId"));
        record.put("merchantName", merchant.getString("companyName"));
        record.put("settleAmount", amount.doubleValue());
        for (String key : new String[]{"channel", "payeeName", "payeeAccount", "qrCodeUrl"}) {
            record.put(key, in.optString(key, ""));
        }
        record.put("auditStatus", "0");
        record.put("auditStatusDesc", "待平台审核");
        record.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        records.put(record);

        JSONObject out = new JSONObject();
        out.put("orderNo", record.getString("orderNo"));
        return ok(out);
    }

    private Response records(String creatorTenantId) throws JSONException {
        if (creator(creatorTenantId) == null) {
            return refuse(404, "创作者不存在");
        }
        JSONArray all = data.getJSONArray("records");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (creatorTenantId.equals(all.getJSONObject(i).optString("creatorTenantId"))) {
                mine.add(all.getJSONObject(i));
            }
        }
        // Newest first; records made in the same second keep the order of their ids.
        mine.sort((a, b) -> {
            int byTime = b.optString("createTime").compareTo(a.optString("createTime"));
            return byTime != 0 ? byTime : Long.compare(b.optLong("settleId"), a.optLong("settleId"));
        });
        return ok(new JSONArray(mine));
    }

    private Response version(String host) throws IOException, JSONException {
        JSONObject version = data.getJSONObject("version");
        long size = Files.size(dir.resolve("files").resolve(version.getString("file")));
        JSONObject out = new JSONObject();
        out.put("versionCode", version.getInt("versionCode"));
        out.put("latestVersion", version.getString("latestVersion"));
        out.put("releaseNotes", version.getString("releaseNotes"));
        // The file name is percent-encoded in the address, as a web server gives it.
        out.put("downloadUrl", "http://" + host + "/files/" + URLEncoder.encode(version.getString("file"), "UTF-8").replace("+", "%20"));
        out.put("fileSize", size < 1024 * 1024 ? String.format("%.1f KB", size / 1024.0) : String.format("%.1f MB", size / 1048576.0));
        out.put("forceUpdate", version.getBoolean("forceUpdate"));
        return ok(out);
    }

    private Response file(String name) throws IOException {
        byte[] bytes = uploads.get(name);
        Path onDisk = dir.resolve("files").resolve(name).normalize();
        if (bytes == null && onDisk.startsWith(dir.resolve("files")) && Files.isRegularFile(onDisk)) {
            bytes = Files.readAllBytes(onDisk);
        }
        if (bytes == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/vnd.android.package-archive";
        return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(bytes), bytes.length);
    }

    private JSONObject creator(String tenantId) throws JSONException {
        return find(data.getJSONArray("creators"), tenantId);
    }

    private JSONObject merchant(String tenantId) throws JSONException {
        JSONObject official = data.getJSONObject("officialSpace");
        return official.getString("tenantId").equals(tenantId) ? official : find(data.getJSONArray("merchants"), tenantId);
    }

    private static JSONObject find(JSONArray list, String tenantId) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("tenantId").equals(tenantId)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private Response ok(Object payload) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("code", 200);
        out.put("msg", "操作成功");
        out.put("data", payload != null ? payload : JSONObject.NULL);
        return json(out);
    }

    private Response refuse(int code, String msg) {
        try {
            JSONObject out = new JSONObject();
            out.put("code", code);
            out.put("msg", msg);
            return json(out);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response json(JSONObject out) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", out.toString());
    }
}
