/*
 * Stand-in for the game's server: BackendLink's JSON-over-POST backend (profiles, pouches,
 * challenges), the update document AppUpdater reads and AdService's full-screen ad with its
 * more-games page. A loopback HTTP server that keeps its state in memory; errors are
 * {"error":{"code":N,"msg":...}} at HTTP 200.
 */
package com.soltenia.speedx.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    public static final String UPDATE_PATH = "update.xml";
    public static final String AD_PATH = "ads/speedx/fullscreen.json";
    public static final String AD_IMAGE_PATH = "ads/speedx/ad.png";
    public static final String MORE_APPS_PATH = "ads/speedx/more.html";
    private static final String GAME_LINK = "market://details?id=com.example.tunnelgame";
    private static final String MORE_APPS_PAGE = "<html><body style=\"color:#fff\"><h3>More games</h3>"
        + "<p><a href=\"" + GAME_LINK + "\">Tunnel Game</a>: another racer down a tunnel.</p></body></html>";
    private static final int PAGE = 10;
    private static final long HOUR = 60 * 60 * 1000L;
    private static final String DEFAULT_UPDATE = """
        <Update>
          <CashItem><Id>com.norlania.speedx3d.25credits</Id><Value>25</Value><Price>$1.99</Price><Description>25 + 10% extra</Description></CashItem>
          <CashItem><Id>com.norlania.speedx3d.80credits</Id><Value>80</Value><Price>$4.99</Price><Description>60 + 30% extra</Description></CashItem>
          <CashItem><Id>com.norlania.speedx3d.200credits</Id><Value>200</Value><Price>$9.99</Price><Description>125 + 50% extra</Description></CashItem>
          <CashItem><Id>com.norlania.speedx3d.500credits</Id><Value>500</Value><Price>$19.99</Price><Description>250 + 100% extra</Description></CashItem>
          <CashItem><Id>com.norlania.speedx3d.removeads</Id><Value>0</Value><Price>$99.99</Price><Description>ads free item</Description></CashItem>
          <Upgrade><Price>15</Price><Price>30</Price></Upgrade>
          <Upgrade><Price>15</Price><Price>20</Price><Price>35</Price></Upgrade>
          <Upgrade><Price>25</Price><Price>40</Price></Upgrade>
          <Upgrade><Price>20</Price><Price>25</Price><Price>35</Price></Upgrade>
          <Upgrade><Price>15</Price><Price>30</Price><Price>45</Price></Upgrade>
          <Upgrade><Price>25</Price><Price>55</Price></Upgrade>
          <Upgrade><Price>10</Price><Price>15</Price></Upgrade>
          <ShowItem><Id>tapjoy</Id><Value>1</Value></ShowItem>
          <ShowItem><Id>supersonic</Id><Value>0</Value></ShowItem>
          <Placement><Active>1</Active><StartValue>1</StartValue><Frequency>1</Frequency><Reset>0</Reset></Placement>
          <Placement><Active>1</Active><StartValue>0</StartValue><Frequency>3</Frequency><Reset>0</Reset></Placement>
          <Placement><Active>1</Active><StartValue>1</StartValue><Frequency>1</Frequency><Reset>0</Reset></Placement>
          <Placement><Active>1</Active><StartValue>1</StartValue><Frequency>1</Frequency><Reset>0</Reset></Placement>
        </Update>
        """;

    private final Map<String, Profile> profiles = new HashMap<>();
    /** In creation order; a challenge's id is its index + 1. */
    private final List<Challenge> challenges = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;
    private String base;
    private String updateDocument = DEFAULT_UPDATE;
    private JSONObject ad;

    /** Binds a free loopback port, offers its own ad, and returns the base URI, e.g. "http://127.0.0.1:PORT/". */
    public synchronized String start() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ad = new JSONObject().put("id", "tunnelgame-1").put("href", GAME_LINK).put("src", adImageUri())
            .put("duration", 5000).put("moreAppsUrl", base + MORE_APPS_PATH);
        return base;
    }

    public synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** The document served at UPDATE_PATH; null serves none (404). */
    public synchronized void setUpdateDocument(String xml) {
        updateDocument = xml;
    }

    /** The ad served at AD_PATH as AdService reads it, in place of the one start offers; null offers none (404). */
    public synchronized void setAd(JSONObject json) {
        ad = json;
    }

    /** A PNG this server serves, for the ad's "src". */
    public String adImageUri() {
        return base + AD_IMAGE_PATH;
    }

    /** Runs one BackendLink action as if posted to base + action; tests may play other players with it. */
    public synchronized JSONObject call(String action, JSONObject request) throws JSONException {
        try {
            return act(action, request, new JSONObject());
        } catch (Refusal r) {
            return new JSONObject().put("error", new JSONObject().put("code", r.code).put("msg", r.getMessage()));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String type = "application/json;charset=utf-8";
        byte[] body = null;
        if ("POST".equals(ex.getRequestMethod())) {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                body = call(path, new JSONObject(request)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                body = ("{\"error\":{\"code\":2,\"msg\":" + JSONObject.quote(e.getMessage()) + "}}").getBytes(StandardCharsets.UTF_8);
            }
        } else {
            synchronized (this) {
                if (path.equals(UPDATE_PATH) && updateDocument != null) {
                    body = updateDocument.getBytes(StandardCharsets.UTF_8);
                    type = "text/xml;charset=utf-8";
                } else if (path.equals(AD_PATH) && ad != null) {
                    body = ad.toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals(AD_IMAGE_PATH)) {
                    body = adImage();
                    type = "image/png";
                } else if (path.equals(MORE_APPS_PATH)) {
                    body = MORE_APPS_PAGE.getBytes(StandardCharsets.UTF_8);
                    type = "text/html;charset=utf-8";
                }
            }
        }
        // One request a connection, so the client never reuses one the server has dropped.
        ex.getResponseHeaders().set("Connection", "close");
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private JSONObject act(String action, JSONObject req, JSONObject reply) throws JSONException {
        switch (action) {
        case "profile_login": {
            Profile p = login(req);
            reply.put("player", p.player());
            if (p.uuid.equals(req.getString("uuid"))) {
                status(p, reply);
            }
            return reply;
        }
        case "profile_update": {
            Profile p = login(req);
            int recent = 0;
            for (Challenge c : challenges) {
                if (c.created > System.currentTimeMillis() - HOUR) {
                    recent++;
                }
            }
            return reply.put("oneHourChallenges", recent).put("multiplayerScore", p.wins);
        }
        case "profile_synchronize":
            player(req).uuid = req.getString("uuid");
            return reply;
        case "profile_update_pouch": {
            // Applies the client's change (pouch - old), so prizes the client has not seen yet are
            // kept; a spend that matches a stake this server already charged is not charged again.
            Profile p = player(req);
            JSONObject o = req.getJSONObject("old"), n = req.getJSONObject("pouch");
            int spent = n.getInt("spentCredits") - o.getInt("spentCredits");
            int seen = Math.max(0, Math.min(spent, p.held));
            p.held -= seen;
            p.credits = Math.max(p.credits + n.getInt("credits") - o.getInt("credits"), n.getInt("credits"));
            p.tapCredits = Math.max(p.tapCredits + n.getInt("tapCredits") - o.getInt("tapCredits"), n.getInt("tapCredits"));
            p.spentCredits = Math.max(p.spentCredits + spent - seen, n.getInt("spentCredits"));
            return reply.put("pouch", p.pouch());
        }
        case "profile_update_adfree":
            player(req).adFree = req.getBoolean("adFree");
            return reply;
        case "profile_clear_adfree":
            player(req).adFree = false;
            return reply;
        case "profile_check_challenges_status":
            status(player(req), reply);
            return reply;
        case "profile_activate_appleads": {
            Profile p = player(req);
            reply.put("activate", !p.appLeads);
            p.appLeads = true;
            return reply;
        }
        case "contest_score": {
            Profile p = player(req);
            p.contestScore = Math.max(p.contestScore, req.getInt("score"));
            return reply;
        }
        case "challenge_create": {
            Profile p = player(req);
            Challenge c = new Challenge();
            c.stake = req.getInt("stake");
            c.difficulty = req.getInt("difficulty");
            charge(p, c.stake);
            c.id = challenges.size() + 1;
            c.rseed = random.nextLong();
            c.created = System.currentTimeMillis();
            c.contender = p.id;
            c.contenderAlias = p.alias;
            c.contestant = req.optString("contestant", null);
            c.contestantAlias = req.optString("contestantAlias", null);
            c.direct = c.contestant != null;
            c.rematch = req.has("rematch");
            challenges.add(c);
            return reply.put("challenge", c.start());
        }
        case "challenge_open": {
            Challenge c = challenge(req.getLong("id"));
            c.contenderResult = req.getInt("result");
            c.open = true;
            return reply;
        }
        case "challenge_accept": {
            Profile p = player(req);
            Challenge c = challenge(req.getLong("challengeId"));
            if (c.accepted) {
                throw new Refusal(4, "The challenge was already accepted");
            }
            charge(p, c.stake);
            c.accepted = true;
            c.contestant = p.id;
            c.contestantAlias = p.alias;
            return reply.put("challenge", c.start());
        }
        case "challenge_finish": {
            // The winner takes both stakes; a tie gives each stake back.
            Challenge c = challenge(req.getLong("id"));
            if (!c.accepted || c.contestantResult != null) {
                throw new Refusal(2, "The challenge is not running");
            }
            c.contestantResult = req.getInt("result");
            Profile contender = profiles.get(c.contender), contestant = profiles.get(c.contestant);
            int lead = Integer.compare(c.contestantResult, c.contenderResult);
            int prize = (lead + 1) * c.stake;
            contestant.credits += prize;
            contender.credits += 2 * c.stake - prize;
            contender.prize += 2 * c.stake - prize;
            if (lead > 0) {
                contestant.wins++;
            } else if (lead < 0) {
                contender.wins++;
            }
            return reply.put("challenge", c.history()).put("prize", prize).put("pouch", contestant.pouch());
        }
        case "challenges_list": {
            // Newest first: open challenges of others, undirected or directed to the caller.
            String me = req.getString("playerId");
            long cursor = req.has("cursor") ? Long.parseLong(req.getString("cursor")) : Long.MAX_VALUE;
            JSONArray list = new JSONArray();
            for (int i = challenges.size() - 1; i >= 0; i--) {
                Challenge c = challenges.get(i);
                if (c.id >= cursor || !c.open || c.accepted || c.contender.equals(me) || (c.direct && !me.equals(c.contestant))) {
                    continue;
                }
                if (list.length() == PAGE) {
                    reply.put("cursor", Long.toString(c.id + 1));
                    break;
                }
                list.put(c.start().put("contenderAlias", c.contenderAlias).put("direct", c.direct).put("rematch", c.rematch));
            }
            return reply.put("challenges", list);
        }
        case "challenges_history": {
            // The contender's played challenges, and the finished ones the caller accepted.
            String me = req.getString("playerId");
            JSONArray list = new JSONArray();
            for (int i = challenges.size() - 1; i >= 0; i--) {
                Challenge c = challenges.get(i);
                if (c.contender.equals(me) ? c.open : me.equals(c.contestant) && c.contestantResult != null) {
                    list.put(c.history());
                }
            }
            return reply.put("challenges", list);
        }
        default:
            throw new Refusal(2, "Unknown action " + action);
        }
    }

    /**
     * Finds or makes the profile "id" (taking over "oldId"'s profile if "id" is new). Only the
     * owning device's data is merged, as the client merges: counters and upgrades by maximum,
     * stages when more races are unlocked, ad-free once set.
     */
    private Profile login(JSONObject req) throws JSONException {
        String id = req.getString("id"), uuid = req.getString("uuid"), oldId = req.optString("oldId", null);
        Profile p = profiles.get(id);
        if (p == null && oldId != null && profiles.containsKey(oldId)) {
            p = profiles.remove(oldId);
            for (Challenge c : challenges) {
                c.contender = oldId.equals(c.contender) ? id : c.contender;
                c.contestant = oldId.equals(c.contestant) ? id : c.contestant;
            }
        }
        if (p == null) {
            p = new Profile();
            p.uuid = uuid;
        }
        p.id = id;
        p.alias = req.optString("alias", p.alias);
        profiles.put(id, p);
        if (uuid.equals(p.uuid)) {
            JSONObject pouch = req.getJSONObject("pouch"), unlockables = req.getJSONObject("unlockables");
            p.credits = Math.max(p.credits, pouch.getInt("credits"));
            p.tapCredits = Math.max(p.tapCredits, pouch.getInt("tapCredits"));
            p.spentCredits = Math.max(p.spentCredits, pouch.getInt("spentCredits"));
            JSONArray stages = unlockables.getJSONArray("stages"), upgrades = unlockables.getJSONArray("upgrades");
            if (p.stages == null || last(stages) > last(p.stages)) {
                p.stages = stages;
            }
            for (int i = 0; i < upgrades.length(); i++) {
                p.upgrades.put(i, Math.max(p.upgrades.optInt(i), upgrades.getInt(i)));
            }
            p.adFree |= unlockables.getBoolean("adFree");
        }
        return p;
    }

    private void status(Profile p, JSONObject reply) throws JSONException {
        int direct = 0, rematch = 0;
        for (Challenge c : challenges) {
            if (c.open && !c.accepted && p.id.equals(c.contestant)) {
                if (c.rematch) {
                    rematch++;
                } else {
                    direct++;
                }
            }
        }
        reply.put("directChallengesPending", direct).put("rematchChallengesPending", rematch);
        if (p.prize > 0) {
            reply.put("finishedChallengesPrize", p.prize).put("pouch", p.pouch());
            p.prize = 0;
        }
    }

    private void charge(Profile p, int stake) {
        if (stake > p.credits + p.tapCredits - p.spentCredits) {
            throw new Refusal(1, "Insufficient funds");
        }
        p.spentCredits += stake;
        p.held += stake;
    }

    private Profile player(JSONObject req) throws JSONException {
        Profile p = profiles.get(req.getString("playerId"));
        if (p == null) {
            throw new Refusal(2, "Unknown player");
        }
        return p;
    }

    private Challenge challenge(long id) {
        if (id < 1 || id > challenges.size()) {
            throw new Refusal(2, "Unknown challenge");
        }
        return challenges.get((int) id - 1);
    }

    private static int last(JSONArray a) throws JSONException {
        return a.getInt(a.length() - 1);
    }

    private static byte[] adImage() throws IOException {
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, x << 16 | y << 9 | 0x60);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static class Profile {
        String id, alias, uuid;
        /** held: stakes charged here that no pouch update has reported yet; prize: credits won, not yet told. */
        int credits, tapCredits, spentCredits, held, prize, wins, contestScore;
        JSONArray stages, upgrades = new JSONArray();
        boolean adFree, appLeads;

        JSONObject pouch() throws JSONException {
            return new JSONObject().put("credits", credits).put("tapCredits", tapCredits).put("spentCredits", spentCredits);
        }

        JSONObject player() throws JSONException {
            JSONObject unlockables = new JSONObject().put("stages", stages).put("upgrades", upgrades).put("adFree", adFree);
            return new JSONObject().put("id", id).put("alias", alias).put("uuid", uuid).put("pouch", pouch()).put("unlockables", unlockables);
        }
    }

    private static class Challenge {
        long id, rseed, created;
        String contender, contenderAlias, contestant, contestantAlias;
        boolean direct, rematch, open, accepted;
        int difficulty, stake, contenderResult;
        Integer contestantResult;

        JSONObject start() throws JSONException {
            return new JSONObject().put("id", id).put("rseed", rseed).put("difficulty", difficulty).put("stake", stake).put("contenderResult", contenderResult);
        }

        JSONObject history() throws JSONException {
            return start().put("contender", contender).put("contestant", contestant)
                .put("contenderAlias", contenderAlias).put("contestantAlias", contestantAlias)
                .put("contestantResult", contestantResult).put("direct", direct).put("rematch", rematch);
        }
    }

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
