/*
 * Drives DamoCli.main end to end by swapping System.in, System.out and System.err for in-memory
 * streams, then checks the exact stdout for one-shot commands, the interactive loop and each
 * DamoManager mode. Modes are chosen through the same system properties that DamoManager reads.
 * restore() puts the streams back and clears those properties after every test, so each test
 * starts in bypass mode.
 */
package com.vallano.ext.djb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 사용자가 실행하듯 DamoCli.main 을 통해 각 명령/모드를 확인. */
public class DamoCliTest {

    /**
     * Captured once when the class loads, before any test replaces them, so restore can always put
     * back the real streams.
     */
    private static final InputStream IN = System.in;
    private static final PrintStream OUT = System.out;
    private static final PrintStream ERR = System.err;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so this buffer is fresh per test but collects
     * stderr across every run call within that test.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @After
    public void restore() {
        System.setIn(IN);
        System.setOut(OUT);
        System.setErr(ERR);
        // DamoManager reads these properties in its constructor, so leaving one set would change
        // the mode of later tests; damo-manager.key is never set here.
        System.clearProperty("damo-manager.enabled");
        System.clearProperty("damo-manager.require-real");
        System.clearProperty("damo-manager.ini");
    }

    /** stdin 을 주고 main 을 실행, stdout 을 UTF-8 로 반환. */
    private String run(String stdin, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(out));
        System.setErr(new PrintStream(err));
        DamoCli.main(args);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void oneShotJoinsArguments() throws Exception {
        // Expects the arguments after the command to be joined with single spaces.
        assertEquals("1234567 abc\n", run("", "enc", "1234567", "abc"));
    }

    @Test
    public void oneShotReadsStdinWithoutTrailingNewline() throws Exception {
        // Expects the command to be matched regardless of case and the trailing newline of stdin
        // to be dropped; bypass mode then echoes the text.
        assertEquals("안녕 하세요\n", run("안녕 하세요\n", "ENC"));
    }

    @Test
    public void replKeepsInnerSpacesSkipsBlanksAndSurvivesUnknownCommand() throws Exception {
        // Expects blank and whitespace-only lines to print nothing, an unknown command to go to
        // stderr without ending the loop, and quit to stop reading, so "enc after" is never
        // output.
        String out = run("enc a  b\n\n   \nbogus x\ninfo\nquit\nenc after\n");
        // In bypass mode the constructor returns early, so revision is "-" and returnCode keeps
        // its default of 0.
        assertEquals("a  b\nmode=BYPASS revision=- returnCode=0\n", out);
        assertTrue(err.toString("UTF-8").startsWith("unknown command: bogus\nUsage:"));
    }

    @Test
    public void fakeModeWhenIniIsMissing() throws Exception {
        System.setProperty("damo-manager.enabled", "true");
        // A file that does not exist inside the temporary folder makes AgentInit fail, and the
        // expected returnCode=1 in the next line is that failure result.
        System.setProperty("damo-manager.ini", new File(tmp.getRoot(), "none.ini").getPath());
        assertEquals("mode=FAKE revision=- returnCode=1\n", run("", "info"));
        // Fake-mode output is checked against a fixed string, and the next line checks that dec
        // turns it back into the joined input.
        assertEquals("7JWI64WVIGFi\n", run("", "enc", "안녕", "ab"));
        assertEquals("안녕 ab\n", run("", "dec", "7JWI64WVIGFi"));
        // These expected values are fixed Base64 digests of "abc", which the local MessageDigest
        // fallback must reproduce exactly.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=\n", run("", "sha256", "abc"));
        assertEquals("3a81oZNherrMQXNJriBBMRLm+k6JqX6iCp7u5ktV05ohkpkqJ0/BqDa6PCOj/uu9RU1EI2Q86A4qmslPpUyknw==\n",
                run("", "hash512", "abc"));
    }

    @Test(expected = IllegalStateException.class)
    public void requireRealFailsToStartWithoutIni() throws Exception {
        // Without a readable ini, require-real makes the DamoManager constructor throw, and the
        // test passes only if that exception escapes main.
        System.setProperty("damo-manager.require-real", "true");
        System.setProperty("damo-manager.ini", new File(tmp.getRoot(), "none.ini").getPath());
        run("", "info");
    }

    @Test
    public void realModeRoundTripsThroughAgent() throws Exception {
        File ini = tmp.newFile("agent.ini");
        // The entry is named KEY1, the default key name, so damo-manager.key does not need to be
        // set.
        Files.write(ini.toPath(), "KEY1=MDEyMzQ1Njc4OWFiY2RlZg==\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("damo-manager.enabled", "true");
        System.setProperty("damo-manager.ini", ini.getPath());
        // Expects revision to be the Implementation-Version of the package that holds the ScpDbAgt
        // class on the test classpath.
        assertEquals("mode=REAL revision=stub returnCode=0\n", run("", "info"));
        String cipher = run("", "enc", "안녕", "abc").trim();
        // The ciphertext is only compared against one fixed Base64 value rather than matched
        // exactly; the decryption round trip on the next line is what checks it.
        assertNotEquals("7JWI64WVIGFiYw==", cipher);
        // Passes the ciphertext through stdin instead of an argument, so the newline must be
        // dropped before decryption.
        assertEquals("안녕 abc\n", run(cipher + "\n", "dec"));
    }
}
