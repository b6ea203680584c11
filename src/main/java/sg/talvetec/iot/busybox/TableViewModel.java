/*
 * Builds demo content for a table of 50 rows by 50 columns: row headers, column headers, rows of
 * cells, and icons for the mood and gender columns. Cell ids take the form "column-row" and header
 * ids are the plain index. Each generator makes fresh lists, and the random ones give different
 * output on every call. The public getters choose the sorting-test cells, the simple row headers
 * and the random column headers, and getDrawable turns the codes stored in mood and gender cells
 * into icons.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sg.talvetec.iot.busybox.tableview.Model;

public class TableViewModel {

    
    /**
     * Mood and gender cells hold the codes below instead of text. Both pairs use the codes 1 and
     * 2, so only the column tells which pair a code belongs to.
     */
    public static final int MOOD_COLUMN_INDEX = 3;
    public static final int GENDER_COLUMN_INDEX = 4;
    public static final int BOY = 1;
    public static final int GIRL = 2;
    public static final int SAD = 1;
    public static final int HAPPY = 2;
    private static final int COLUMN_SIZE = 50;
    private static final int ROW_SIZE = 50;

    
    private final Drawable mBoyDrawable;
    private final Drawable mGirlDrawable;
    private final Drawable mSadDrawable;
    private final Drawable mHappyDrawable;
    
    private Context mContext;

    
    public TableViewModel(Context context) {
        mContext = context;
        mBoyDrawable = ContextCompat.getDrawable(context, R.drawable.ic_male);
        mGirlDrawable = ContextCompat.getDrawable(context, R.drawable.ic_female);
        mHappyDrawable = ContextCompat.getDrawable(context, R.drawable.ic_happy);
        mSadDrawable = ContextCompat.getDrawable(context, R.drawable.ic_sad);
    }


    private List<Model.RowHeader> getSimpleRowHeaderList() {

        List<Model.RowHeader> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {
            Model.RowHeader header = new Model.RowHeader(String.valueOf(i), "row " + i);
            list.add(header);
        }

        return list;
    }

    /**
     * Only the displayed text is shifted by time, and ids stay 0 to 49. With time 100, row 0 has
     * id "0" and text "row 100".
     */
    public static List<Model.RowHeader> getSimpleRowHeaderList(int time) {

        List<Model.RowHeader> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {
            Model.RowHeader header = new Model.RowHeader(String.valueOf(i), "row " + (time + i));
            list.add(header);
        }

        return list;
    }

    private List<Model.ColumnHeader> getSimpleColumnHeaderList() {

        List<Model.ColumnHeader> list = new ArrayList<>();
        for (int i = 0; i < COLUMN_SIZE; i++) {
            String title = "column " + i;

            // This test runs first, so columns 2, 8, 14 and so on get the large title. The mood
            // column 3 and gender column 4 never match it, so they keep their own names.
            if (i % 6 == 2) {
                title = "large column " + i;
            } else if(i == MOOD_COLUMN_INDEX){
                title = "mood";
            } else if(i == GENDER_COLUMN_INDEX){
                title = "gender";
            }

            Model.ColumnHeader header = new Model.ColumnHeader(String.valueOf(i), title);
            list.add(header);
        }

        return list;
    }

    private List<Model.ColumnHeader> getRandomColumnHeaderList() {

        List<Model.ColumnHeader> list = new ArrayList<>();
        for (int i = 0; i < COLUMN_SIZE; i++) {
            String title = "column " + i;

            // Java's % keeps the sign of the dividend, so negative multiples also give 0. A value
            // divisible by 4 or by 3 turns up with a chance of about 1/4 + 1/3 - 1/12 = 1/2, so
            // about half the columns get the large title.
            int random = new Random().nextInt();
            if (random % 4 == 0 || random % 3 == 0 || random == i) {
                title = "large column " + i;
            }

            Model.ColumnHeader header = new Model.ColumnHeader(String.valueOf(i), title);
            list.add(header);
        }

        return list;
    }

    private List<List<Model.Cell>> getSimpleCellList() {

        List<List<Model.Cell>> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {

            List<Model.Cell> cellList = new ArrayList<>();
            list.add(cellList);
            for (int j = 0; j < COLUMN_SIZE; j++) {

                String text = "cell " + j + " " + i;
                // Only a cell whose column is a multiple of 4 and whose row is a multiple of 5
                // gets long text; for example, column 8 in row 10 reads "large cell 8 10.".
                if (j % 4 == 0 && i % 5 == 0) {
                    text = "large cell " + j + " " + i + '.';
                }

                String id = j + "-" + i;
                Model.Cell cell = new Model.Cell(id, text);
                cellList.add(cell);
            }
        }
        return list;
    }

    private List<List<Model.Cell>> getCellListForSortingTest() {

        List<List<Model.Cell>> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {

            List<Model.Cell> cellList = new ArrayList<>();

            for (int j = 0; j < COLUMN_SIZE; j++) {

                String text = "cell " + j + " " + i;

                int random = new Random().nextInt();

                Object object = text;
                // Column 0 holds the row index and column 1 a random int, both as Integer objects,
                // while most other columns hold text, so one row mixes value types.
                if (j == 0) {
                    object = i;
                } else if (j == 1) {
                    object = random;
                } else if(j == MOOD_COLUMN_INDEX){
                    // A negative odd value gives -1 here, not 1, so it still falls to the second
                    // choice. Each code comes out about half the time.
                    object = random % 2 == 0 ? HAPPY : SAD;
                } else if(j == GENDER_COLUMN_INDEX){
                    object = random % 2 == 0 ? BOY : GIRL;
                }

                String id = j + "-" + i;

                Model.Cell cell = new Model.Cell(id, object);

                cellList.add(cell);
            }
            list.add(cellList);
        }
        return list;
    }

    private List<List<Model.Cell>> getRandomCellList() {

        List<List<Model.Cell>> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {

            List<Model.Cell> cellList = new ArrayList<>();
            list.add(cellList);
            for (int j = 0; j < COLUMN_SIZE; j++) {
                String text = "cell " + j + " " + i;

                int random = new Random().nextInt();
                // Values that are even or divisible by 5 make up about 1/2 + 1/5 - 1/10 = 60
                // percent, so most cells get the long text.
                if (random % 2 == 0 || random % 5 == 0 || random == j) {
                    text = "large cell  " + j + " " + i + getRandomString() + '.';
                }

                String id = j + "-" + i;
                Model.Cell cell = new Model.Cell(id, text);
                cellList.add(cell);
            }
        }

        return list;
    }

    private List<List<Model.Cell>> getEmptyCellList() {

        List<List<Model.Cell>> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {

            List<Model.Cell> cellList = new ArrayList<>();
            list.add(cellList);
            for (int j = 0; j < COLUMN_SIZE; j++) {
                String text = "";
                String id = j + "-" + i;

                Model.Cell cell = new Model.Cell(id, text);
                cellList.add(cell);
            }
        }

        return list;
    }


    private List<Model.RowHeader> getEmptyRowHeaderList() {

        List<Model.RowHeader> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {
            Model.RowHeader header = new Model.RowHeader(String.valueOf(i), "");
            list.add(header);
        }

        return list;
    }

    /**
     * Unlike the static row header list, time shifts both the text and the id here. With time 50,
     * the first row's cells have ids "0-50", "1-50" and so on.
     */
    public static List<List<Model.Cell>> getRandomCellList(int time) {

        List<List<Model.Cell>> list = new ArrayList<>();
        for (int i = 0; i < ROW_SIZE; i++) {

            List<Model.Cell> cellList = new ArrayList<>();
            list.add(cellList);
            for (int j = 0; j < COLUMN_SIZE; j++) {
                String text = "cell " + j + " " + (i + time);

                int random = new Random().nextInt();
                if (random % 2 == 0 || random % 5 == 0 || random == j) {
                    text = "large cell  " + j + " " + (i + time) + getRandomString() + '.';
                }

                String id = j + "-" + (i + time);
                Model.Cell cell = new Model.Cell(id, text);
                cellList.add(cell);
            }
        }

        return list;
    }

    private static String getRandomString() {

        Random random = new Random();
        String word = " a ";

        // The bound is drawn again on each check, and the loop stops once i is not below it. A
        // negative draw ends it at once, so the word holds about two " a " units on average.
        for (int i = 0; i < random.nextInt(); i++) {
            word += " a ";
        }

        return word;
    }

    /**
     * When isMale is true, the id is read as a gender code, and any id other than BOY gives the
     * girl icon. When it is false, the id is read as a mood code, and any id other than SAD gives
     * the happy icon.
     */
    public Drawable getDrawable(int id, boolean isMale) {

        if(isMale){
            return id == BOY ? mBoyDrawable : mGirlDrawable;
        } else {
            return id == SAD ? mSadDrawable : mHappyDrawable;
        }
    }

    // Getter

    public List<List<Model.Cell>> getCellList() {
        // Each call builds new lists, and the column headers are random, so two calls can mark
        // different columns as large.
        return getCellListForSortingTest();
    }

    public List<Model.RowHeader> getRowHeaderList() {
        return getSimpleRowHeaderList();
    }

    public List<Model.ColumnHeader> getColumnHeaderList() {
        return getRandomColumnHeaderList();
    }
}
