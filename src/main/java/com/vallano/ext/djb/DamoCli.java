/*
 * Parses a command from the program arguments or, with no arguments, from lines read in an
 * interactive loop, and routes enc, dec and the two hash commands to one DamoManager created at
 * start. Both paths handle info and help themselves and send everything else through run, which
 * returns null for an unknown command. The one-shot path turns that null into exit status 2, while
 * the loop reports it and keeps reading. Text comes from the remaining arguments or, when none are
 * given, from all of standard input.
 */
package com.vallano.ext.djb;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * 대화식(REPL) + 파라미터 실행 CLI.
 *
 * <pre>
 *   java -jar damo-manager.jar                      # 대화식 진입
 *   java -jar damo-manager.jar enc 1234567          # 1회 실행
 *   echo "1234567" | java -jar damo-manager.jar enc # stdin 으로 입력
 * </pre>
 *
 * 결과(암호문/평문/해시)는 stdout 에, 오류·stdin 대기 안내는 stderr 에 출력한다. 바이트는 항상 UTF-8.
 * 종료 코드: 정상 0, 알 수 없는 명령 2.
 */
public final class DamoCli {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private DamoCli() {
    }

    public static void main(String[] args) throws IOException {
        // stdout/stderr 모두 UTF-8 고정 (한국어 메시지 포함)
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        PrintStream err = new PrintStream(System.err, true, "UTF-8");

        // A single instance serves every command in this run, whether one-shot or interactive.
        DamoManager damo = new DamoManager();

        if (args.length == 0) {
            repl(damo, out, err);
            return;
        }

        String cmd = args[0];
        // Matching is case-insensitive, so ENC behaves like enc, while the original spelling is
        // still passed to run for its error message.
        String lc = cmd.toLowerCase();

        if (lc.equals("info") || lc.equals("mode")) {
            out.println(modeLine(damo));
            return;
        }
        if (lc.equals("help") || lc.equals("?") || lc.equals("-h") || lc.equals("--help")) {
            out.println(usage());
            return;
        }

        // 1회 실행: text 는 남은 인자를 공백으로 결합하거나, 없으면 stdin 에서 읽음
        String text;
        // Arguments after the command are joined with single spaces, so enc a b gives the text "a
        // b"; spacing the shell collapsed is not recovered.
        if (args.length >= 2) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                if (i > 1) sb.append(' ');
                sb.append(args[i]);
            }
            text = sb.toString();
        } else {
            // The hint goes to stderr and only when a console is attached, so stdout carries just
            // the result.
            if (System.console() != null) {
                err.println("(stdin 입력 대기중... 입력 후 Ctrl-D)");
            }
            // Standard input is read even for an unknown command, because the command is only
            // checked afterwards inside run.
            text = readAllStdin();
        }

        String result = run(damo, cmd, text, err);
        if (result == null) {
            System.exit(2); // 알 수 없는 명령
            return;
        }
        out.println(result);
    }

    /** 대화식 루프. 한 줄 = "명령 [텍스트]", stdin 은 UTF-8 로 처리. */
    private static void repl(DamoManager damo, PrintStream out, PrintStream err) throws IOException {
        // Without a console the banner and prompt are omitted, so piped input produces only
        // results and errors.
        boolean tty = System.console() != null;
        if (tty) {
            out.println("damo-manager CLI  (" + modeLine(damo) + ")");
            out.println("명령: enc <t> | dec <t> | sha256 <t> | sha512 <t> | info | help | quit");
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF8));
        String line;
        while (true) {
            if (tty) {
                out.print("damo> ");
                out.flush();
            }
            line = in.readLine();
            if (line == null) break; // EOF
            line = line.trim();
            if (line.isEmpty()) continue;

            // The command ends at the first space and the rest of the trimmed line is kept as is:
            // "enc  x" gives cmd "enc" and text " x".
            int sp = line.indexOf(' ');
            String cmd = sp < 0 ? line : line.substring(0, sp);
            String text = sp < 0 ? "" : line.substring(sp + 1);
            String lc = cmd.toLowerCase();

            // Quit words exist only in the loop; unlike main, -h and --help are not treated as
            // help here and reach run as unknown commands.
            if (lc.equals("quit") || lc.equals("exit") || lc.equals("q")) {
                break;
            }
            if (lc.equals("info") || lc.equals("mode")) {
                out.println(modeLine(damo));
                continue;
            }
            if (lc.equals("help") || lc.equals("?")) {
                out.println(usage());
                continue;
            }
            // run has already written the error to stderr, so a null result just prints nothing
            // and the loop continues.
            String result = run(damo, cmd, text, err);
            if (result != null) {
                out.println(result);
            }
        }
    }

    /** 명령 실행. 잘못된 명령이면 stderr 에 오류를 찍고 null 반환. */
    private static String run(DamoManager damo, String cmd, String text, PrintStream err) {
        String lc = cmd.toLowerCase();
        // sha256/hash256 → 71, sha512/hash512 → 73
        if (lc.equals("enc") || lc.equals("encrypt")) return damo.encrypt(text);
        if (lc.equals("dec") || lc.equals("decrypt")) return damo.decrypt(text);
        if (lc.equals("sha256") || lc.equals("hash256")) return damo.hash(71, text);
        if (lc.equals("sha512") || lc.equals("hash512")) return damo.hash(73, text);
        err.println("unknown command: " + cmd);
        err.println(usage());
        return null;
    }

    private static String modeLine(DamoManager damo) {
        // Bypass is tested first, so BYPASS is reported even when the fake flag is also set.
        String mode = damo.isBypassMode() ? "BYPASS" : (damo.isFakeMode() ? "FAKE" : "REAL");
        return "mode=" + mode + " revision=" + damo.getRevision() + " returnCode=" + damo.getReturnCode();
    }

    private static String usage() {
        return String.join("\n",
                "Usage:",
                "  java -jar damo-manager.jar                       # 대화식(REPL)",
                "  java -jar damo-manager.jar <cmd> [text]          # 파라미터식 1회 실행",
                "  echo \"<text>\" | java -jar damo-manager.jar <cmd> # stdin 입력",
                "",
                "Commands:",
                "  enc|encrypt <text>     암호화 (real=ScpEncB64, fake=Base64, bypass=원문)",
                "  dec|decrypt <text>     복호화",
                "  sha256|hash256 <text>  SHA-256 해시 (bypass=원문)",
                "  sha512|hash512 <text>  SHA-512 해시 (bypass=원문)",
                "  info|mode              현재 모드/리비전/리턴코드",
                "  help|?                 도움말",
                "  quit|exit              대화식 종료",
                "",
                "모드 옵션 (기본은 bypass 무변환):",
                "  -Ddamo-manager.enabled=true       real/fake 동작 활성화 (scpdb 있으면 real, 없으면 fake)",
                "  -Ddamo-manager.require-real=true  운영: real 강제. real 불가 시 기동 실패(fake/bypass 폴백 금지)");
    }

    /** stdin 전체를 UTF-8 문자열로. */
    private static String readAllStdin() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = System.in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        // Decoding the whole buffer at once keeps a multibyte character that spans two 4096-byte
        // reads intact.
        String s = new String(bos.toByteArray(), UTF8);
        // 파이프로 받은 텍스트의 끝 개행은 제거
        if (s.endsWith("\r\n")) return s.substring(0, s.length() - 2);
        if (s.endsWith("\n")) return s.substring(0, s.length() - 1);
        return s;
    }
}
