package backends;

import backends.Http.Reply;
import backends.Http.Request;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*
 * Stand-in for a game's high-score server (www.quillbrook.example/highscores, avatars on
 * accounts.quillbrook.example); not the real service. Leaderboards and trophies come from
 * highscores.json; scores and unlocked trophies are kept in memory.
 */
final class HighScoreServer {
    private static final Map<?, ?> GAMES = (Map<?, ?>) Http.data("highscores.json");
    /** "game board" to player name to best score, as sent. */
    private static final Map<String, Map<String, String>> SCORES = new HashMap<>();
    /** "game player" to trophy id to {date, unlock reference}. */
    private static final Map<String, Map<String, String[]>> UNLOCKS = new HashMap<>();
    private static final Comparator<String> NUMERICALLY = Comparator.comparing(BigDecimal::new);
    private static int unlockCount;

    private HighScoreServer() {
    }

    static Reply handle(Request r) {
        String icons = "/highscores/gameicons/";
        if (r.path().startsWith(icons)) {
            String file = r.path().substring(icons.length());
            return file.isEmpty() || !knownIcon(file) ? null : Http.png("gameicon " + file);
        }
        if (!r.path().equals("/highscores/app_resource.php") || r.param("f") == null) {
            return null;
        }
        String game = r.param("g");
        return switch (r.param("f")) {
            case "5", "12" -> Http.text(scores(game, r.param("m")));
            case "6", "9" -> Http.text(submit(game, r.param("m"), r.param("n"), r.param("s")));
            case "7" -> Http.text(Json.write(table(game, "trophies")));
            case "8" -> Http.text(Json.write(table(game, "leaderboards")));
            case "10" -> Http.text(unlock(game, r.param("t"), r.param("n")));
            case "11" -> Http.text(Json.write(unlocked(game, r.param("u"))));
            default -> null;
        };
    }

    /** accounts.quillbrook.example: getavatar.php?u= answers a picture for any player name. */
    static Reply avatar(Request r) {
        String user = r.param("u");
        return r.path().equals("/getavatar.php") && user != null ? Http.png("avatar " + user) : null;
    }

    private static synchronized String submit(String game, String board, String name, String score) {
        if (row(game, "leaderboards", "gamemode", board) == null) {
            return "fail: unknown game or leaderboard";
        }
        if (name == null || name.isBlank() || score == null) {
            return "fail: a name and a score are needed";
        }
        try {
            new BigDecimal(score.trim());
        } catch (NumberFormatException e) {
            return "fail: the score is not a number";
        }
        SCORES.computeIfAbsent(game + " " + board, k -> new LinkedHashMap<>())
                .merge(name, score.trim(), (kept, sent) -> NUMERICALLY.compare(sent, kept) > 0 ? sent : kept);
        return "success";
    }

    /** name:score&name:score..., best first. */
    private static synchronized String scores(String game, String board) {
        return SCORES.getOrDefault(game + " " + board, Map.of()).entrySet().stream()
                .sorted(Map.Entry.comparingByValue(NUMERICALLY.reversed()))
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    private static synchronized String unlock(String game, String trophy, String player) {
        if (row(game, "trophies", "trophyid", trophy) == null) {
            return "fail: unknown game or trophy";
        }
        if (player == null || player.isBlank()) {
            return "fail: a player name is needed";
        }
        Map<String, String[]> mine = UNLOCKS.computeIfAbsent(game + " " + player, k -> new LinkedHashMap<>());
        if (mine.containsKey(trophy)) {
            return "already unlocked";
        }
        mine.put(trophy, new String[] {LocalDate.now().toString(), "u" + (++unlockCount)});
        return "success";
    }

    private static synchronized List<Map<String, Object>> unlocked(String game, String player) {
        List<Map<String, Object>> list = new ArrayList<>();
        UNLOCKS.getOrDefault(game + " " + player, Map.of()).forEach((trophy, unlock) -> {
            String counter = (String) row(game, "trophies", "trophyid", trophy).get("counter");
            list.add(Json.object("achid", trophy, "time", unlock[0], "unlockref", unlock[1],
                    "progress", Integer.parseInt(counter) > 0 ? counter : "1"));
        });
        return list;
    }

    static synchronized void reset() {
        SCORES.clear();
        UNLOCKS.clear();
    }

    private static List<Map<String, Object>> table(String game, String name) {
        Map<?, ?> entry = game == null ? null : (Map<?, ?>) GAMES.get(game);
        return entry == null ? List.of() : Http.rows(entry.get(name));
    }

    private static Map<String, Object> row(String game, String table, String key, String id) {
        return table(game, table).stream().filter(row -> row.get(key).equals(id)).findFirst().orElse(null);
    }

    /** Whether a trophy or leaderboard in highscores.json names this icon. */
    private static boolean knownIcon(String file) {
        return GAMES.keySet().stream()
                .flatMap(game -> Stream.concat(table((String) game, "trophies").stream(), table((String) game, "leaderboards").stream()))
                .anyMatch(row -> file.equals(row.get("trophyicon")) || file.equals(row.get("modeicon")));
    }
}
