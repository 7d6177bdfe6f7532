package com.ralnovan.fiavisappcommander;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes project files in the format that FACProject.loadProject reads. The tests make their own
 * projects with it; its main writes the offline projects (src/main/res/raw) and the stand-in
 * server's sample project (stubs/projects):
 * java src/test/java/com/ralnovan/fiavisappcommander/ProjectFileWriter.java
 */
class ProjectFileWriter
{
    static final int DP_PUSH = 1, DP_SWITCH = 2, DP_SLIDER = 3, DP_COMPARE = 4, DP_EDIT = 5, DP_LIST = 6,
            DP_DATE = 7, DP_SLIDER_DIALOG = 8, DP_COLOR = 9, DP_PROTECTED = 11, DP_LEVER = 12, DP_LINK = 13;
    static final String PASSWORD = "1234";
    static final int[] SYMBOLS = {1, 3, 6, 7, 8, 9, 10};

    static class Obj
    {
        int type, flags, style, num;
        int[] x = {0, 0}, y = {0, 0}, dx = {1, 1}, dy = {1, 1};
        byte[] pageFlags = {1, 1}, pageFont = {100, 100}, compMode = {0, 0};
        double offset, factor = 1, min, max, step;
        double[] compVal = {0, 0};
        byte nks, func, userLevel;
        int[] pi = {0, 0, 0, 0}, sym = {0, 0, 0};
        int[] colEx = {0xFFFFFF, 0x000000, 0x000000, 0x000000};
        String[] dispText = {"", "", ""}, extraText = {"", "", ""};

        Obj(int type, int dp, String text)
        {
            this.type = type;
            pi[0] = dp;
            dispText[0] = dispText[1] = dispText[2] = text;
        }

        /** places the object at (x, y) with size (dx, dy), portrait then landscape */
        Obj at(int px, int py, int pdx, int lx, int ly, int ldx)
        {
            x = new int[] {px, lx};
            y = new int[] {py, ly};
            dx = new int[] {pdx, ldx};
            return this;
        }
    }

    static class Pic
    {
        String name;
        int[] pages = {0xFFFF, 0xFFFF}, symbol = {0, 0}, pageDX = {0, 0}, pageDY = {0, 0};
        int[] gridX = {1, 1}, gridY = {1, 1};
        int flags, picUser;
        final List<Obj> objs = new ArrayList<>();

        Pic(String name)
        {
            this.name = name;
        }

        Obj add(Obj o)
        {
            objs.add(o);
            return o;
        }
    }

    int magic = 0x22334466, formatVersion = 1, saveVersion = 1, flags;
    final List<byte[]> users = new ArrayList<>();
    final List<Pic> pics = new ArrayList<>();

    /** a user entry: the level, then the password as 255 - c, last character first, 0-ended */
    static byte[] user(int level, String password)
    {
        byte[] b = new byte[32];
        b[0] = (byte) level;
        for (int i = 0; i < password.length(); i++)
            b[1 + i] = (byte) (255 - password.charAt(password.length() - 1 - i));
        return b;
    }

    private final ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    private ByteArrayOutputStream out;

    private void i32(int v)
    {
        out.write(buf.clear().putInt(v).array(), 0, 4);
    }

    private void i16(int v)
    {
        out.write(buf.clear().putShort((short) v).array(), 0, 2);
    }

    private void f64(double v)
    {
        out.write(buf.clear().putDouble(v).array(), 0, 8);
    }

    private void col(int rgb)
    {
        out.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0}, 0, 4);
    }

    /** a text: its byte length, then UTF-16LE with a 0 character at the end */
    private void str(String s)
    {
        i32(s.length() * 2 + 2);
        for (char c : (s + '\0').toCharArray())
        {
            out.write(c & 255);
            out.write(c >> 8);
        }
    }

    byte[] toBytes()
    {
        out = new ByteArrayOutputStream();
        i32(magic);
        i32(formatVersion);
        i32(saveVersion);
        i32(0);
        i32(users.size());
        i32(pics.size());
        i32(flags);
        i32(0); // colour mode
        for (int c : new int[] {0x909090, 0x404040, 0xFFFFFF, 0x202830, // disabled, picture
                0xFFFFFF, 0xFFFF80, 0x80FFFF, 0x303848, 0x383020, 0x203838, // static texts
                0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, // button texts
                0x2060A0, 0x60C0FF, 0x206020, 0x60E060, 0x802020, 0xFF8080}) // buttons, off/on
            col(c);
        for (int i = 0; i < 4; i++)
            i32(0);
        for (byte[] u : users)
            out.write(u, 0, 32);
        for (Pic p : pics)
        {
            for (int i = 0; i < 4; i++)
                i32(0); // mdx, mdy
            for (int[] a : new int[][] {p.gridX, p.gridY, p.pageDX, p.pageDY})
            {
                i32(a[0]);
                i32(a[1]);
            }
            i16(p.pages[0]);
            i16(p.symbol[0]);
            i16(p.pages[1]);
            i16(p.symbol[1]);
            i32(p.objs.size());
            i32(p.flags);
            i32(p.picUser);
            str(p.name);
            str(p.name);
            str(p.name);
            for (Obj o : p.objs)
            {
                i32(o.type);
                i32(o.num);
                for (int[] a : new int[][] {o.x, o.y, o.dx, o.dy})
                {
                    i32(a[0]);
                    i32(a[1]);
                }
                out.write(o.pageFlags, 0, 2);
                out.write(o.pageFont, 0, 2);
                f64(o.offset);
                f64(o.factor);
                f64(o.min);
                f64(o.max);
                out.write(o.nks);
                out.write(0);
                out.write(o.compMode, 0, 2);
                f64(o.compVal[0]);
                f64(o.compVal[1]);
                i32(o.flags);
                for (int v : o.pi)
                    i32(v);
                for (int v : o.sym)
                    i32(v);
                i32(o.style);
                f64(o.step);
                out.write(o.func);
                out.write(o.userLevel);
                for (int c : o.colEx)
                    col(c);
                out.write(new byte[6], 0, 6);
                for (String s : o.dispText)
                    str(s);
                for (String s : o.extraText)
                    str(s);
            }
        }
        return out.toByteArray();
    }

    /** The offline project: a list picture with every kind of object, a page picture and a protected picture. */
    static ProjectFileWriter offline(boolean de)
    {
        ProjectFileWriter w = new ProjectFileWriter();
        w.users.add(user(2, PASSWORD));
        Pic main = new Pic(de ? "Übersicht" : "Overview");
        Pic pages = new Pic(de ? "Seiten" : "Pages");
        Pic prot = new Pic(de ? "Geschützt" : "Protected");
        w.pics.add(main);
        w.pics.add(pages);
        w.pics.add(prot);

        main.add(new Obj(1, DP_SLIDER, de ? "Reglerwert: " : "Slider value: ")).flags = 0x2;
        main.add(new Obj(1, 0, "Screen Info:~"));
        Obj push = main.add(new Obj(2, DP_PUSH, de ? "Taster" : "Push button"));
        push.sym[0] = 10;
        push.extraText = new String[] {"0", "1", ""};
        Obj sw = main.add(new Obj(3, DP_SWITCH, ""));
        sw.dispText = de ? new String[] {"Schalter aus", "Schalter ein", "Schalter ?"}
                : new String[] {"Switch off", "Switch on", "Switch ?"};
        sw.sym = new int[] {6, 7, 0};
        sw.extraText = new String[] {"0", "1", ""};
        Obj lamp = main.add(new Obj(5, DP_SWITCH, ""));
        lamp.dispText = de ? new String[] {"Lampe aus", "Lampe an", "Lampe ?"}
                : new String[] {"Lamp off", "Lamp on", "Lamp ?"};
        lamp.sym = new int[] {8, 9, 0};
        lamp.extraText = new String[] {"0", "1", ""};
        Obj slider = main.add(new Obj(4, DP_SLIDER, de ? "Regler: " : "Slider: "));
        slider.max = 100;
        slider.step = 10;
        slider.style = 0x80 | 0x40; // tracking, step
        Obj bar = main.add(new Obj(6, DP_SLIDER, de ? "Balken: " : "Bar: "));
        bar.max = 100;
        bar.style = 0x80;
        Obj compare = main.add(new Obj(2, DP_COMPARE, de ? "Nur bei Schalter aus" : "Only with switch off"));
        compare.pi[2] = DP_SWITCH;
        compare.compMode[0] = 1; // disabled while the switch value equals 1
        compare.compVal[0] = 1;
        compare.extraText = new String[] {"0", "1", ""};
        Obj link = main.add(new Obj(7, DP_LINK, de ? "Zu den Seiten" : "To the pages"));
        link.style = 0x80; // sends extraText[1] first
        link.extraText = new String[] {pages.name, "1", ""};
        Obj url = main.add(new Obj(7, 0, de ? "Webseite" : "Web page"));
        url.style = 0x20;
        url.extraText[0] = "www.example.org";
        Obj edit = main.add(new Obj(10, DP_EDIT, de ? "Sollwert (0-50): " : "Setpoint (0-50): "));
        edit.style = 0x10 | 0x400 | 0x80; // text edit, min/max, shows the value
        edit.max = 50;
        edit.extraText[0] = edit.dispText[0];
        Obj list = main.add(new Obj(10, DP_LIST, de ? "Stufe: " : "Level: "));
        list.style = 0x20 | 0x80;
        list.extraText = new String[] {list.dispText[0], "",
                de ? "0\u0002Aus\u00031\u0002Niedrig\u00032\u0002Hoch" : "0\u0002Off\u00031\u0002Low\u00032\u0002High"};
        Obj date = main.add(new Obj(10, DP_DATE, de ? "Zeit: " : "Time: "));
        date.style = 0x40 | 0x80;
        date.extraText[0] = date.dispText[0];
        Obj sdlg = main.add(new Obj(10, DP_SLIDER_DIALOG, de ? "Wert (0-20): " : "Value (0-20): "));
        sdlg.style = 0x100 | 0x400 | 0x80;
        sdlg.max = 20;
        sdlg.extraText[0] = sdlg.dispText[0];
        Obj color = main.add(new Obj(10, DP_COLOR, de ? "Farbe" : "Colour"));
        color.style = 0x2000 | 0x4000;
        color.flags = 0x800000;
        color.extraText[0] = color.dispText[0];
        Obj protBtn = main.add(new Obj(2, DP_PROTECTED, de ? "Geschützter Taster" : "Protected button"));
        protBtn.userLevel = 2;
        protBtn.func = 1;
        protBtn.extraText = new String[] {"0", "1", ""};

        pages.pages = new int[] {2, 2};
        pages.symbol = new int[] {1, 3};
        pages.pageDX = new int[] {4, 6};
        pages.pageDY = new int[] {6, 4};
        pages.flags = 0x4; // the symbol on every page
        Obj back = pages.add(new Obj(7, 0, de ? "Zurück" : "Back").at(0, 0, 4, 0, 0, 6));
        back.extraText[0] = main.name;
        Obj lever = pages.add(new Obj(4, DP_LEVER, de ? "Hebel: " : "Lever: ").at(0, 2, 4, 0, 1, 6));
        lever.max = 10;
        lever.step = 1;
        lever.style = 0x80 | 0x40 | 0x8; // tracking, step, lever
        Obj bar2 = pages.add(new Obj(6, DP_LEVER, de ? "Hebel: " : "Lever: ").at(4, 0, 4, 6, 0, 6));
        bar2.max = 10;
        bar2.style = 0x80;
        Obj protSlider = pages.add(new Obj(4, DP_LEVER, de ? "Geschützt: " : "Protected: ").at(4, 1, 4, 6, 3, 6));
        protSlider.max = 10;
        protSlider.step = 1;
        protSlider.style = 0x80 | 0x40;
        protSlider.userLevel = 2;
        Obj sw2 = pages.add(new Obj(3, DP_SWITCH, "").at(4, 2, 4, 6, 1, 6));
        sw2.dispText = sw.dispText;
        sw2.sym = sw.sym;
        sw2.extraText = sw.extraText;
        pages.add(new Obj(7, 0, back.dispText[0]).at(4, 4, 4, 6, 2, 6)).extraText[0] = main.name;

        prot.picUser = 2;
        prot.add(new Obj(1, 0, de ? "Nur für Benutzer" : "For users only"));
        prot.add(new Obj(7, 0, back.dispText[0])).extraText[0] = main.name;
        return w;
    }

    public static void main(String[] args) throws IOException
    {
        Path root = Path.of(args.length > 0 ? args[0] : ".");
        Files.write(root.resolve("src/main/res/raw/enoffline.apc"), offline(false).toBytes());
        Files.write(root.resolve("src/main/res/raw/deoffline.apc"), offline(true).toBytes());
        Path sample = Files.createDirectories(root.resolve("stubs/projects"));
        Files.write(sample.resolve("Sample.APC"), offline(false).toBytes());
        for (int s : SYMBOLS)
            Files.copy(root.resolve(String.format("src/main/res/drawable/offline%03d.png", s)),
                    sample.resolve("Sample-" + s + ".PNG"), StandardCopyOption.REPLACE_EXISTING);
    }
}
