package com.drarolia.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start as its users run it: MainActivity under Robolectric, with the web page's part
 * played from a script of JSON lines (README). Prints each script the app evaluates in the WebView
 * and each URL it loads, one line each, then exits. The stand-in server (stubs/) runs meanwhile;
 * "$STAND_IN" in a line stands for its base URL (http://localhost:&lt;port&gt;).
 * Run: mvn test -Dtest=Start -Dscript=&lt;file&gt;
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("script")));
        StandInServer server = StandInServer.start();
        Map<String, String> prefs = new LinkedHashMap<>();
        Page page = null;
        PageWebView.echo = s -> System.out.println(s.replace('\n', ' '));
        for (String line : lines) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line.replace("$STAND_IN", server.base()));
            if (step.has("prefs")) {
                JSONObject p = step.getJSONObject("prefs");
                for (Iterator<String> k = p.keys(); k.hasNext(); ) {
                    String key = k.next();
                    prefs.put(key, p.getString(key));
                }
                continue;
            }
            if (page == null) page = Page.startWithWeChat(prefs);
            if (step.has("call")) {
                page.send(step.getString("call"), step.optJSONObject("options"));
                page.pass(300);
            } else if (step.has("tap")) {
                page.tap(step.getString("tap"));
            } else if (step.has("open")) {
                page.open(step.getString("open"));
            } else if (step.has("file")) {
                JSONObject f = step.getJSONObject("file");
                page.file(Path.of(f.getString("from")), f.getString("to"));
            } else if (step.has("grant")) {
                page.grant(step.getString("grant"));
            } else if (step.has("wait")) {
                page.pass(step.getLong("wait"));
            }
        }
        if (page == null) page = Page.startWithWeChat(prefs);
        page.pass(300);
        PageWebView.echo = null;
        server.stop();
    }
}
