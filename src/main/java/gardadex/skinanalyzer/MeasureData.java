/*
 * Holds one skin measurement record: its ID, customer ID, measure date, measure mode, and the
 * score, grade, area and count values of each analysis. Most measurement fields start at -1, which
 * the code treats as unset. A record is built from a database Cursor by fixed column positions,
 * copied whole from another record, or has only its measurement values overwritten. Static helpers
 * turn raw readings into display values: a channel-difference moisture reading and its 0–99 score
 * taken from a four-threshold table. getSkinTonePoint maps the stored Lab values onto a 0–100
 * point. The remaining static helpers rename a file while keeping the MediaStore image index in
 * step, and compute an age in whole years.
 */
package gardadex.skinanalyzer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 測定データクラス。
 * 各分析の点数と測定値を保持
 */

public class MeasureData implements Serializable
{
    //DB関係
    static final String  DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";

    //測定モード
    static final int MEASURE_MODE_QUICK = 1;
    /**
     * measure_mode takes one of these two values once it is set. Its initial 0 matches neither,
     * and the Cursor constructor stores column 3 as it reads it.
     */
    static final int MEASURE_MODE_SELECTION = 2;

    //キャプチャー用UV画像
    static final String UV_IMAGE = "uv.jpg";

    //キャプチャー用PL画像
    static final String PL_IMAGE = "pl.jpg";

    //キャプチャー用通常画像
    static final String NORMAL_IMAGE = "normal.jpg";

    //キャプチャー用スキンテクスチャ画像
    static final String CAPTURE_SKIN_TEXTURE_IMAGE = "skin_texture.jpg";

    //キャプチャー用水分値
    static final String CAPTURE_MOISTURE_IMAGE = "moisture.jpg";

    //水分値の範囲
    static final int MOISTURE_HIGH = 1500;
    static final int MOISTURE_LOW = 50;

    //キャプチャー用ポルフィリン画像
    static final String CAPTURE_PORPHYRIN_IMAGE = "porphyrin.jpg";

    //キャプチャー用シミ画像
    static final String CAPTURE_PIGMENTATION_IMAGE = "pigmentation.jpg";

    //キャプチャー用肌の色画像
    static final String CAPTURE_SKIN_TONE_IMAGE = "skin_tone.jpg";

    //キャプチャー用毛穴画像
    static final String CAPTURE_PORE_IMAGE = "pore.jpg";

    //レポート画像保存ファイル（肌質）
    static final String SKIN_TEXTURE_RES_IMAGE = "skin_texture_res.jpg";

    //レポート画像保存ファイル（シミ）
    static final String PIGMENTATION_RES_IMAGE = "pigmentation_res.jpg";

    //レポート画像保存ファイル（毛穴）
    static final String PORE_RES_IMAGE = "pore_res.jpg";

    //レポート画像保存ファイル（ポルフィリン）
    static final String PORPHYRIN_RES_IMAGE = "porphyrin_res.jpg";

    /**
     * 最大データ数とLab用最大値最小値
     */
    final int MAXIMUM_DATA_COUNT = 1000;
    final int MAX_L = 65;
    final int MIN_L = 45;
    final int MAX_A = -5;
    final int MIN_A = 25;

    /**
     * 測定モード保持変数
     */
    int measure_mode = 0;

    //フィールド群
    long id = -1;          //データを一意に識別するためのID
    /**
     * The ID fields stay -1 until they are set or read from a row. copyMeasureData never touches
     * them, so a record keeps its identity when its measurements are replaced.
     */
    long customer_id = -1; //データを持っている顧客のID（所属）
    /**
     * This stays null when the date column is null or cannot be parsed, so readers of measureDate
     * must allow for null.
     */
    Date measureDate = null;    //測定日時

    /**
     * 肌理分析保持変数
     */
    int skin_texture_score = -1;
    /**
     * A value of -1 in a score field means that analysis was never stored. getScore returns that
     * -1 unchanged, which keeps it distinct from the 0 returned for an unknown index.
     */
    int skin_texture_surface = -1;
    int skin_texture_count = -1;
    int skin_texture_grade = -1;

    /**
     * 水分値保持変数
     */
    int moisture_score = -1;
    int moisture_grade = -1;

    /**
     * ポルフィリン分析保持変数
     */
    int porphyrin_score = -1;
    int porphyrin_redSurface = -1;
    int porphyrin_redCount = -1;
    int porphyrin_whiteSurface = -1;
    int porphyrin_whiteCount = -1;
    int porphyrin_grade = -1;

    /**
     * シミ分析保持変数
     */
    int pigmentation_score = -1;
    int pigmentation_surface = -1;
    int pigmentation_count = -1;
    int pigmentation_grade = -1;

    /**
     * 肌の色保持変数
     */
    double skin_tone_L = -1.;
    /**
     * getSkinTonePoint returns null when skin_tone_L or skin_tone_a is negative, so the -1 default
     * means no tone is available.
     */
    double skin_tone_a = -1.;
    double skin_tone_b = -1.;
    double skin_tone_x = -1.;
    double skin_tone_y = -1.;
    int skin_tone_red = -1;
    int skin_tone_green = -1;
    int skin_tone_blue = -1;

    /**
     * 毛穴保持変数
     */
    int pore_score = -1;
    int pore_redCount = -1;
    int pore_redSurface = -1;
    int pore_yellowCount = -1;
    int pore_yellowSurface = -1;
    int pore_grade = -1;


    /**
     * コンストラクタ。
     * ・スコア値に未設定をあらわす -1 を初期値としてセット
     */
    MeasureData()
    {
    }

    /**
     * DBコンストラクタ
     * DB読み出し時に使用
     */
    MeasureData(Cursor cursor)
    {
        // Columns are read by position from 0 to 30. The query behind the cursor must select them
        // in exactly this order, and the cursor must already be on a row.
        id = cursor.getLong(0);
        customer_id = cursor.getLong(1);
        String  measureDateTemp = cursor.getString(2);
        if(measureDateTemp != null) {
            try {
                // The text must look like year-month-day hour:minute:second with a 24-hour clock,
                // parsed in the default time zone. If parsing fails, the stack trace is printed
                // and measureDate stays null, but the rest of the row is still read.
                measureDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(measureDateTemp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        measure_mode = cursor.getInt(3);

        // Within each analysis group the columns run surface, count, score, grade. This differs
        // from the order in which the fields are declared, so keep the indexes, not the field
        // order, in step with the table.
        skin_texture_surface = cursor.getInt(4);
        skin_texture_count = cursor.getInt(5);
        skin_texture_score = cursor.getInt(6);
        skin_texture_grade = cursor.getInt(7);

        moisture_score = cursor.getInt(8);
        moisture_grade = cursor.getInt(9);

        porphyrin_redSurface = cursor.getInt(10);
        porphyrin_redCount = cursor.getInt(11);
        porphyrin_whiteSurface = cursor.getInt(12);
        porphyrin_whiteCount = cursor.getInt(13);
        porphyrin_score = cursor.getInt(14);
        porphyrin_grade = cursor.getInt(15);

        pigmentation_surface = cursor.getInt(16);
        pigmentation_count = cursor.getInt(17);
        pigmentation_score = cursor.getInt(18);
        pigmentation_grade = cursor.getInt(19);

        // Columns 20 to 24 hold the Lab values and x/y as doubles. The pore group then continues
        // from column 25.
        skin_tone_L = cursor.getDouble(20);
        skin_tone_a = cursor.getDouble(21);
        skin_tone_b = cursor.getDouble(22);
        skin_tone_x = cursor.getDouble(23);
        skin_tone_y = cursor.getDouble(24);

        // The pore columns run red, then yellow, with surface before count in each colour.
        pore_redSurface = cursor.getInt(25);
        pore_redCount = cursor.getInt(26);
        pore_yellowSurface = cursor.getInt(27);
        pore_yellowCount = cursor.getInt(28);
        pore_score = cursor.getInt(29);
        pore_grade = cursor.getInt(30);
    }
    /**
     * コピーコンストラクタ
     * @param src　コピー元クラス
     */
    MeasureData(MeasureData src)
    {
        // A null src leaves every field at its default. measureDate is assigned by reference, so
        // both objects share one Date instance.
        if(src != null) {
            id = src.id;
            customer_id = src.customer_id;
            measureDate = src.measureDate;
            measure_mode = src.measure_mode;

            skin_texture_score = src.skin_texture_score;
            skin_texture_surface = src.skin_texture_surface;
            skin_texture_count = src.skin_texture_count;
            skin_texture_grade = src.skin_texture_grade;

            moisture_score = src.moisture_score;
            moisture_grade = src.moisture_grade;

            porphyrin_score = src.porphyrin_score;
            porphyrin_redSurface = src.porphyrin_redSurface;
            porphyrin_redCount = src.porphyrin_redCount;
            porphyrin_whiteSurface = src.porphyrin_whiteSurface;
            porphyrin_whiteCount = src.porphyrin_whiteCount;
            porphyrin_grade = src.porphyrin_grade;

            pigmentation_score = src.pigmentation_score;
            pigmentation_surface = src.pigmentation_surface;
            pigmentation_count = src.pigmentation_count;
            pigmentation_grade = src.pigmentation_grade;

            skin_tone_L = src.skin_tone_L;
            skin_tone_a = src.skin_tone_a;
            skin_tone_b = src.skin_tone_b;
            skin_tone_x = src.skin_tone_x;
            skin_tone_y = src.skin_tone_y;

            pore_score = src.pore_score;
            pore_redSurface = src.pore_redSurface;
            pore_redCount = src.pore_redCount;
            pore_yellowSurface = src.pore_yellowSurface;
            pore_yellowCount = src.pore_yellowCount;
            pore_grade = src.pore_grade;
        }
    }

    /**
     * コピーメソッド（測定値のみコピーし、ID・顧客ID・測定日時・測定モードは変更しない）
     * @param src　コピー元クラス
     */
    void copyMeasureData(MeasureData src)
    {
        // A null src leaves this object unchanged.
        if(src != null) {

            skin_texture_score = src.skin_texture_score;
            skin_texture_surface = src.skin_texture_surface;
            skin_texture_count = src.skin_texture_count;
            skin_texture_grade = src.skin_texture_grade;

            moisture_score = src.moisture_score;
            moisture_grade = src.moisture_grade;

            porphyrin_score = src.porphyrin_score;
            porphyrin_redSurface = src.porphyrin_redSurface;
            porphyrin_redCount = src.porphyrin_redCount;
            porphyrin_whiteSurface = src.porphyrin_whiteSurface;
            porphyrin_whiteCount = src.porphyrin_whiteCount;
            porphyrin_grade = src.porphyrin_grade;

            pigmentation_score = src.pigmentation_score;
            pigmentation_surface = src.pigmentation_surface;
            pigmentation_count = src.pigmentation_count;
            pigmentation_grade = src.pigmentation_grade;

            skin_tone_L = src.skin_tone_L;
            skin_tone_a = src.skin_tone_a;
            skin_tone_b = src.skin_tone_b;
            skin_tone_x = src.skin_tone_x;
            skin_tone_y = src.skin_tone_y;

            pore_score = src.pore_score;
            pore_redSurface = src.pore_redSurface;
            pore_redCount = src.pore_redCount;
            pore_yellowSurface = src.pore_yellowSurface;
            pore_yellowCount = src.pore_yellowCount;
            pore_grade = src.pore_grade;
        }
    }

    /**
     * インデックスに対応するスコア値を返す（範囲外は0）
     */
    int getScore(int index)
    {

        // The order is 0 skin texture, 1 moisture, 2 pigmentation, 3 porphyrin, 4 pore. Note that
        // pigmentation comes before porphyrin here, unlike in the field declarations.
        switch(index)
        {
            case 0:
                return skin_texture_score;
            case 1:
                return moisture_score;
            case 2:
                return pigmentation_score;
            case 3:
                return porphyrin_score;
            case 4:
                return pore_score;
        }

        return 0;

    }

    /**
     * 先頭3チャンネルについて分析対象と標準の差の絶対値を求め、その最大値を返す関数
     * @param arr 分析対象画像のカラーチャンネルの配列
     * @param ref_arr 標準画像のカラーチャンネルの配列
     * @return 差分値
     */
    public static int getMoistureValue(int[] arr,int[] ref_arr)
    {
        int moisture = 0;
        // Only the first three entries are read, so both arrays need at least three elements. For
        // example, arr {120,80,60} against ref {100,95,58} gives differences 20, 15 and 2, and the
        // result is 20.
        for (int i = 0; i < 3; i++) {

            int q;

            q = Math.abs(arr[i]-ref_arr[i]);

            if(moisture < q) moisture = q;
        }
        return moisture;
    }

    /**
     * This maps a moisture reading to 0–99 through four ascending thresholds in table[0..3]. The
     * ranges table[0]–table[1], table[1]–table[2], table[2]–table[3] and table[3]–max_span scale
     * linearly to 0–30, 30–60, 60–95 and 95–99. For example, with table {50,200,400,1000}, a
     * reading of 300 gives 30+(100/200)*30 = 45, and 700 gives 60+(300/600)*35 = 77.5, truncated
     * to 77.
     */
    public static int getMoistureScore(int moisture,int[] table)
    {
        final double min_score = 0;
        final double max_score = 30;
        final double weight = 0.1;
        // The top of the last range is table[3] plus ten percent, truncated. For example, table[3]
        // = 1000 gives 1100.
        final int max_span = (int)(table[3]+(table[3]*weight));
        int score = 50;

        //最大値、最小値を制限する
        if(moisture < table[0]) moisture = table[0];
        // Clamping to table[0]..max_span keeps every reading inside one of the four ranges. A
        // reading beyond either end therefore scores as that end.
        if(moisture > max_span) moisture = max_span;

        //水分値を0から99の点数に変換
        if(moisture <= table[1])
        {
            //左極大
            score = (int)((min_score + ((double)(moisture - table[0])/(table[1] - table[0]))*max_score));
        }else if(moisture <= table[2])
        {
            //乾燥〜普通
            score = (int)((max_score + ((double)(moisture - table[1])/(table[2] - table[1]))*max_score));
        }else if(moisture <= table[3])
        {
            //健常
            score = (int)((60. + ((double)(moisture - table[2])/(table[3] - table[2]))*35.0));
        }else{
            //極大
            score = (int)((95. + ((double)(moisture - table[3])/(max_span - table[3]))*4.0));
        }
        // The (int) casts above truncate toward zero. These bounds then hold the result within 0
        // to 99.
        if(score > 99) score = 99;
        if(score < 0) score = 0;
        return score;
    }
    /**
     *
     * 肌のトーン点数変換
     * L値を区分線形で0〜100に変換してY軸(垂直方向)、
     * a値を区分線形で0〜100に変換し100から引いてX軸(水平方向)とする
     * L値またはa値が負の場合はnullを返す
     */
    Point getSkinTonePoint()
    {
        // The L and a breakpoints map one-to-one onto the y and x breakpoints, and values between
        // neighbours are interpolated linearly. Because l_ref2 equals l_ref3, y steps from just
        // under 48 to 52 at L = 63. The a axis does the same at 7.5, so the band between 48 and 52
        // is not produced.
        final double l_ref0 = 43;
        final double l_ref1 = 55;
        final double l_ref2 = 63;
        final double l_ref3 = 63;
        final double l_ref4 = 68;
        final double l_ref5 = 75;

        final double a_ref0 = 0;
        final double a_ref1 = 3;
        final double a_ref2 = 7.5;
        final double a_ref3 = 7.5;
        final double a_ref4 = 11;
        final double a_ref5 = 20;

        final double y_ref0 = 0;
        final double y_ref1 = 20;
        final double y_ref2 = 48;
        final double y_ref3 = 52;
        final double y_ref4 = 80;
        final double y_ref5 = 100;

        final double x_ref0 = 0;
        final double x_ref1 = 20;
        final double x_ref2 = 48;
        final double x_ref3 = 52;
        final double x_ref4 = 80;
        final double x_ref5 = 100;

        double y = 0, x = 0;

        // This covers the -1 defaults, so callers must handle a null result.
        if(skin_tone_L < 0 || skin_tone_a < 0) return null;

        //Y値(L値)を求める
        if(skin_tone_L < l_ref0)
        {
            y = y_ref0;
        }else if(skin_tone_L < l_ref1)
        {
            // For example, L = 59 lies between 55 and 63, so y = (4/8)*28+20 = 34.
            y = (skin_tone_L - l_ref0)/(l_ref1 - l_ref0)*(y_ref1 - y_ref0) + y_ref0;
        }else if(skin_tone_L < l_ref2)
        {
            y = (skin_tone_L - l_ref1)/(l_ref2 - l_ref1)*(y_ref2 - y_ref1) + y_ref1;
        }else if(skin_tone_L < l_ref3)
        {
            y = (skin_tone_L - l_ref2)/(l_ref3 - l_ref2)*(y_ref3 - y_ref2) + y_ref2;
        }else if(skin_tone_L < l_ref4)
        {
            y = (skin_tone_L - l_ref3)/(l_ref4 - l_ref3)*(y_ref4 - y_ref3) + y_ref3;
        }else if(skin_tone_L < l_ref5)
        {
            y = (skin_tone_L - l_ref4)/(l_ref5 - l_ref4)*(y_ref5 - y_ref4) + y_ref4;
        }else
        {
            y = y_ref5;
        }

        //X値(a値)を求める
        if(skin_tone_a < a_ref0)
        {
            x = x_ref0;
        }else if(skin_tone_a < a_ref1)
        {
            x = (skin_tone_a - a_ref0)/(a_ref1 - a_ref0)*(x_ref1 - x_ref0) + x_ref0;
        }else if(skin_tone_a < a_ref2)
        {
            // For example, a = 5 lies between 3 and 7.5, so x = (2/4.5)*28+20 ≈ 32.44. The first
            // coordinate returned is then 100−32.44 ≈ 67.56.
            x = (skin_tone_a - a_ref1)/(a_ref2 - a_ref1)*(x_ref2 - x_ref1) + x_ref1;
        }else if(skin_tone_a < a_ref3)
        {
            x = (skin_tone_a - a_ref2)/(a_ref3 - a_ref2)*(x_ref3 - x_ref2) + x_ref2;
        }else if(skin_tone_a < a_ref4)
        {
            x = (skin_tone_a - a_ref3)/(a_ref4 - a_ref3)*(x_ref4 - x_ref3) + x_ref3;
        }else if(skin_tone_a < a_ref5)
        {
            x = (skin_tone_a - a_ref4)/(a_ref5 - a_ref4)*(x_ref5 - x_ref4) + x_ref4;
        }else
        {
            x = x_ref5;
        }


        // x is inverted here, so a higher a value gives a smaller first coordinate, while y passes
        // through unchanged.
        return new Point(100. - x,y);
    }

    /**
     * ファイル名を変更し、変更をメディアに反映する
     */
    public static void renameFile(String src,String dst,Context context)
    {
        // Both paths must be full paths, because the same strings are later handed to the media
        // scanner and matched against the MediaStore _data column.
        final File file = new File(src);
        final File new_file = new File(dst);

        // 変更を実行
        if (!file.renameTo(new_file ) ) return;

        // The new path is registered first, then the MediaStore row for the old path is removed.
        // A failed rename leaves both as they are.
        scanNewFile(dst,context);
        scanDeleteFile(src,context);
    }

    /**
     * 他のアプリにメディア変更を通知する
     */
    public static void scanNewFile(String fullpath,Context context)
    {
        // scanFile returns before the scan finishes, and the listener is empty, so callers get no
        // signal when the new path has been indexed. A null MIME type leaves the scanner to infer
        // the type from the file.
        MediaScannerConnection.scanFile(
                context,
                new String[]{fullpath},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * 他のアプリにメディア削除を通知する
     */
    public static void scanDeleteFile(String fullpath,Context context)
    {
        // This finds the image row in external MediaStore whose _data column equals the full path.
        // Only rows under MediaStore.Images are searched.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                "_data=?", new String[]{fullpath}, null);
        // On a fresh cursor, moveToNext moves to the first row. When no row matches, nothing is
        // deleted, and when several match, only the first is removed.
        if (c.moveToNext()) {
            int id = c.getInt(0);
            Uri delUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            context.getContentResolver().delete(delUri, null, null);
        }
        c.close();
    }

    /**
     * This returns the whole years from bd to now, using the default Calendar and time zone. bd
     * must be non-null.
     */
    public static int getAge(Date bd) {
        //今日の日付
        Calendar today = Calendar.getInstance();

        //誕生日
        Calendar birthday = Calendar.getInstance();

        //誕生日をカレンダーインスタンスに設定
        birthday.setTime(bd);

        //年齢（今年の年 - 誕生年
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);

        //今年まだ誕生日を迎えてないなら、引き算の答えから1引く
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            // For example, a birthday on the 15th of this month, checked on the 10th, has not yet
            // come this year, so one is subtracted.
            age--;
        }

        // A birth date in the future would give a negative age, so the result is floored at 0.
        if(age < 0) age = 0;

        return age;
    }
}
