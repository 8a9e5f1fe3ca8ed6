package zzhelperc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteCursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class HelperCVerifyTest {

    static class Helper extends SQLiteOpenHelper {
        List<String> calls = new ArrayList<>();
        Helper(Context c, int v) { super(c, "verify.db", null, v); }
        @Override public void onCreate(SQLiteDatabase db) {
            calls.add("create");
            db.rawExecSQL("CREATE TABLE t (a INT, b TEXT);\n INSERT INTO t VALUES (1, 'x;y');\nCREATE TABLE u (c REAL);\n");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { calls.add("upgrade " + o + ">" + n); db.rawExecSQL("ALTER TABLE t ADD COLUMN z;"); }
    }

    @Test
    public void sqlcipher() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase.loadLibs(ctx);
        Helper h = new Helper(ctx, 1);
        SQLiteDatabase db = h.getWritableDatabase("pw");
        ContentValues v = new ContentValues(); v.put("a", 2); v.put("b", "q");
        assertEquals(2, db.insert("t", null, v));
        ContentValues u = new ContentValues(); u.put("c", 1.5); db.insertWithOnConflict("u", null, u, SQLiteDatabase.CONFLICT_REPLACE);
        Cursor c = db.rawQuery("SELECT a, b FROM t ORDER BY a", null);
        assertTrue(c instanceof SQLiteCursor);
        assertTrue(c.moveToFirst());
        assertTrue(((SQLiteCursor) c).isLong(0));
        assertEquals("x;y", c.getString(1));
        c.close();
        SQLiteStatement st = db.compileStatement("UPDATE t SET b=? WHERE a=?");
        st.bindString(1, "w"); st.bindLong(2, 2);
        assertEquals(1, st.executeUpdateDelete());
        db.beginTransaction(); assertTrue(db.inTransaction()); db.execSQL("DELETE FROM t WHERE a=1"); db.endTransaction();
        assertEquals(2, db.query("t", null, null, null, null, null, null).getCount());
        h.close();
        Helper h2 = new Helper(ctx, 2);
        SQLiteDatabase db2 = h2.getReadableDatabase("other");
        assertEquals(Arrays.asList("upgrade 1>2"), h2.calls);
        assertEquals(3, db2.rawQuery("SELECT * FROM t", null).getColumnCount());
        h2.close();
    }

    private File barcode(String text, BarcodeFormat f, int w, int hgt) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, f, w, hgt);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        File file = File.createTempFile("frame", ".png");
        try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return file;
    }

    @Test
    public void scanners() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.setProperty(BarcodeScannerView.FRAME_PROPERTY, barcode("hello qr", BarcodeFormat.QR_CODE, 300, 300).getPath());
        final List<Object> got = new ArrayList<>();
        ZXingScannerView zx = new ZXingScannerView(ctx);
        zx.setFormats(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13));
        zx.setResultHandler(r -> got.add(r.getBarcodeFormat() + ":" + r.getText()));
        zx.startCamera();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("QR_CODE:hello qr"), got);

        System.setProperty(BarcodeScannerView.FRAME_PROPERTY, barcode("4006381333931", BarcodeFormat.EAN_13, 400, 200).getPath());
        ZBarScannerView zb = new ZBarScannerView(ctx);
        zb.setFormats(Arrays.asList(me.dm7.barcodescanner.zbar.BarcodeFormat.EAN13, me.dm7.barcodescanner.zbar.BarcodeFormat.ISBN13, me.dm7.barcodescanner.zbar.BarcodeFormat.QRCODE));
        zb.setResultHandler(r -> got.add(r.getBarcodeFormat().getName() + ":" + r.getContents()));
        zb.startCamera();
        zb.stopCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        zb.startCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EAN13:4006381333931", got.get(1));
    }

    public static class Svc extends FirebaseMessagingService {
        static List<RemoteMessage> received = new ArrayList<>();
        @Override public void onMessageReceived(RemoteMessage m) { received.add(m); }
    }

    @Test
    public void firebase() throws Exception {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1"); b.putString("gcm.n.title", "T"); b.putString("gcm.n.body", "B"); b.putString("gcm.n.image", "https://example.invalid/i.png");
        b.putString("profile_id", "42"); b.putString("google.message_id", "m1"); b.putString("from", "123"); b.putString("collapse_key", "ck"); b.putString("google.priority", "high");
        RemoteMessage m = new RemoteMessage(b);
        assertEquals("T", m.getNotification().getTitle());
        assertEquals("B", m.getNotification().getBody());
        assertEquals("https://example.invalid/i.png", String.valueOf(m.getNotification().getImageUrl()));
        assertEquals("42", m.getData().get("profile_id"));
        assertEquals("m1", m.getMessageId()); assertEquals("123", m.getFrom()); assertEquals("ck", m.getCollapseKey());
        System.out.println("priority=" + m.getPriority() + " data=" + m.getData());
        Bundle d = new Bundle(); d.putString("survey_title", "s"); d.putString("survey_location", "l");
        assertNull(new RemoteMessage(d).getNotification());
        Svc s = Robolectric.buildService(Svc.class).create().get();
        s.onMessageReceived(m);
        assertEquals(1, Svc.received.size());
        // informative: the intent route
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try {
            Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE"); i.putExtras(d); i.putExtra("google.message_id", "m2");
            Robolectric.buildService(Svc.class, i).create().startCommand(0, 1);
            System.out.println("started");
            for (int k = 0; k < 30 && Svc.received.size() < 2; k++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("INTENT ROUTE received=" + Svc.received.size());
        } catch (Throwable t) {
            System.out.println("INTENT ROUTE failed: " + t);
        }
    }
}
