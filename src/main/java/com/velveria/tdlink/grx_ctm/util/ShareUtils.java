/*
 * Shares app data through the Android send chooser: a bitmap saved as a PNG, plain text, two CSV
 * exports built from the database, and a rolling log file. Each of the four sharing entry points
 * first checks connectivity; when offline it shows an alert and returns false. For the CSV export,
 * ExportToCSV shows a progress dialog and starts CreateCSVThread, which writes both files off the
 * calling thread and passes them to CreateCSVHandler. The handler then dismisses the dialog and
 * opens the chooser. Shared preferences remember the last shared file paths, so each export
 * deletes the previous file before writing a new one.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;
import com.velveria.tdlink.grx_ctm.fragment.ProcessDialogFragment;
import com.velveria.tdlink.grx_ctm.service.AnalysisService;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;
import com.velveria.tdlink.grx_ctm.vo.TMRecordVO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @className ShareUtils
 */
public class ShareUtils {
    public static boolean sendBmpToMail(Context context, Bitmap bmp, String fileName) {
        if (!InternetUtils.isOnLine(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }
        if (bmp == null || context == null)
            return false;

        // The path saved by the previous call under this key is deleted first, so only the most
        // recent shared chart is kept on storage; an empty default skips the deletion.
        String bmp_path = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "SEND_TREND_CHART_FILE", ""));
        if (bmp_path.length() > 0) {
            File file = new File(bmp_path);
            if (file.exists())
                file.delete();
        }

        // The new path is stored only after the chooser starts, so the next call removes this
        // file. The method returns true exactly when the PNG could be written.
        File imgFile = createImageFile(context, bmp, fileName);
        if (imgFile != null) {
            Uri uri = Uri.fromFile(imgFile); //mail
            Intent intent = new Intent(Intent.ACTION_SEND); //mail
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(intent, "Send email..."));
            SharePreferencesUtils.setValueToSharedPreferences(context, "SEND_TREND_CHART_FILE", imgFile.getAbsolutePath());
        }
        return imgFile != null;
    }

    public static boolean sendTextToMail(Context context, String subject, String text) {
        if (!InternetUtils.isOnLine(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }
        // An empty body counts as nothing to send, so no chooser is opened and false is returned.
        if (subject == null || context == null || text == null || text.length() == 0)
            return false;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        context.startActivity(Intent.createChooser(intent, "Send email..."));
        return true;
    }

    public static File createImageFile(Context context, Bitmap bitmap, String fileName) {
        // The file goes to the public Pictures directory, and a file with the same name is
        // replaced rather than given a new name.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File saved_image_file = null;
        FileOutputStream out = null;
        saved_image_file = new File(dir, fileName);
        if (saved_image_file.exists()) {
            saved_image_file.delete();
        }
        try {
            out = new FileOutputStream(saved_image_file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while writing returns null instead of a partial file. Callers test for
            // null to decide whether to share.
            saved_image_file = null;
        }
        return saved_image_file;
    }

    /**
     * Captures the whole window that contains the view, not just the view itself, by working on
     * its root view.
     */
    public static Bitmap ConverViewToBitmap(View v) {
        View rootView = v.getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The cache is copied into a new bitmap before caching is switched off, because turning it
        // off can release the cached bitmap.
        Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        Canvas c = new Canvas(bmp);
        // The root is measured and laid out at its current width and height, and then drawn onto
        // the copied bitmap.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                rootView.getHeight(), View.MeasureSpec.EXACTLY));
        rootView.layout(0, 0, rootView.getMeasuredWidth(),
                rootView.getMeasuredHeight());
        rootView.draw(c);
        return bmp;
    }

    public static boolean ExportToCSV(Context context, FragmentManager manager) {
        if (!InternetUtils.isOnLine(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }
        if (context == null)
            return false;

        // The dialog's tag must match the one CreateCSVHandler uses to dismiss it when the worker
        // finishes.
        ProcessDialogFragment processDialog = ProcessDialogFragment.newInstance();
        processDialog.show(manager, "FRAGMENT_PROCESS_DIALOG");

        CreateCSVHandler handler = new CreateCSVHandler(context, manager);
        CreateCSVThread createCSVThread = new CreateCSVThread(context, manager, handler);
        createCSVThread.start();

        // True means only that the export started; the files are written later, and any failure is
        // reported by the handler's alert.
        return true;
    }

    /**
     * The handler is built with the default constructor, so it is bound to the looper of the
     * thread that calls ExportToCSV. Dismissing the dialog and starting the chooser therefore run
     * on that thread, not on the worker.
     */
    private static class CreateCSVHandler extends Handler {
        private Context mContext;
        private FragmentManager mManager;
        private File mCsvFile;
        /**
         * Both files are set by the worker through setCSVFile before the message is sent, and the
         * handler reads them when the message arrives.
         */
        private File mCsvNoteFile;

        public CreateCSVHandler(Context context, FragmentManager manager) {
            super();
            this.mContext = context;
            this.mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            GuiUtils.dismissDialogFragment(mManager, "FRAGMENT_PROCESS_DIALOG");
            // A file that could not be written is reported instead of shared.
            if (mCsvFile == null || mCsvNoteFile == null) {
                new AlertDialog.Builder(mContext).setTitle(R.string.confirm).setMessage(R.string.error).show();
                return;
            }

            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.fromFile(mCsvFile)); //mail
            uris.add(Uri.fromFile(mCsvNoteFile)); //mail

            // Both files go in one multi-attachment send; their paths are saved under separate
            // keys so the next export can delete them.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); //mail
            intent.setType("application/csv");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            this.mContext.startActivity(Intent.createChooser(intent, "Send email..."));
            SharePreferencesUtils.setValueToSharedPreferences(this.mContext, "SEND_CSV_FILE", this.mCsvFile.getAbsolutePath());
            SharePreferencesUtils.setValueToSharedPreferences(this.mContext, "SEND_CSV_NOTE_FILE", this.mCsvNoteFile.getAbsolutePath());
        }

        public void setCSVFile(File csvFile, File noteCsvFile) {
            this.mCsvFile = csvFile;
            this.mCsvNoteFile = noteCsvFile;
        }
    }

    private static class CreateCSVThread extends Thread {
        private Context mContext;
        private FragmentManager mManager;
        private CreateCSVHandler mCreateCSVHandler;

        public CreateCSVThread(Context context, FragmentManager manager, CreateCSVHandler createCSVHandler) {
            mContext = context;
            mManager = manager;
            mCreateCSVHandler = createCSVHandler;
        }

        /**
         * Runs on the worker thread. Both files are written in sequence even if the first one
         * fails.
         */
        @Override
        public void run() {
            File csvFile = writeMeasurementCsv();
            File noteCsvFile = writeNoteCsv();
            // A file that could not be written stays null, and the handler reports it.
            mCreateCSVHandler.setCSVFile(csvFile, noteCsvFile);
            // setCSVFile has to come before this call; otherwise the handler could run with the
            // files still unset and show the error alert. The message code is not read by the
            // handler.
            mCreateCSVHandler.sendEmptyMessage(-1);
        }

        /**
         * Deletes the file from the previous export, then rewrites the file with a fixed name. It
         * returns null if an IOException occurs while building or writing.
         */
        private File writeMeasurementCsv() {
            //刪除先前的CSV
            String csv_path = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "SEND_CSV_FILE", ""));
            if (csv_path.length() > 0) {
                File file = new File(csv_path);
                if (file.exists())
                    file.delete();
            }

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File saved_csv_file = new File(dir, "GRx CTM_measurement.csv");
            if (saved_csv_file.exists())
                saved_csv_file.delete();

            try {
                List<String> csvHeader = getCSVHeader(mContext);
                List<String> csvData = getCSVData(mContext);

                BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saved_csv_file), "UTF8"));
                // A UTF-8 byte order mark comes first so spreadsheet readers detect the encoding
                // of localized headers.
                bfw.write('\uFEFF');
                // Each header is wrapped in double quotes with a comma between columns and none
                // after the last. Two headers A and B give "A","B".
                for (int i = 0; i < csvHeader.size(); i++)
                    bfw.write("\"" + csvHeader.get(i) + "\"" + (i == csvHeader.size() - 1 ? "" : ","));
                bfw.newLine();
                // With no records, the file still holds the header line.
                if (csvData.size() > 0) {
                    for (String data : csvData) {
                        bfw.write(data);
                        bfw.newLine();
                    }
                }
                bfw.flush();
                bfw.close();
                return saved_csv_file;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Same steps as the measurement file, but for notes, under its own preference key and file
         * name.
         */
        private File writeNoteCsv() {
            //刪除先前的CSV
            String csv_path = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "SEND_CSV_NOTE_FILE", ""));
            if (csv_path.length() > 0) {
                File file = new File(csv_path);
                if (file.exists())
                    file.delete();
            }

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File saved_csv_file = new File(dir, "GRx CTM_note.csv");
            if (saved_csv_file.exists())
                saved_csv_file.delete();

            try {
                List<String> csvHeader = getCSVHeaderForNote(mContext);
                List<String> csvData = getCSVDataForNote(mContext);

                BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saved_csv_file), "UTF8"));
                bfw.write('\uFEFF');
                for (int i = 0; i < csvHeader.size(); i++)
                    bfw.write("\"" + csvHeader.get(i) + "\"" + (i == csvHeader.size() - 1 ? "" : ","));
                bfw.newLine();
                if (csvData.size() > 0) {
                    for (String data : csvData) {
                        bfw.write(data);
                        bfw.newLine();
                    }
                }
                bfw.flush();
                bfw.close();
                return saved_csv_file;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The column order here has to match the field order that getCSVData builds for each row.
         */
        private static List<String> getCSVHeader(Context context) {
            List<String> header = new ArrayList<String>();

            header.add(context.getResources().getString(R.string.record_list_title_date_time)); //date
            header.add(context.getResources().getString(R.string.record_list_title_tm)); //value

            return header;
        }

        private static List<String> getCSVHeaderForNote(Context context) {
            List<String> header = new ArrayList<String>();

            header.add(context.getResources().getString(R.string.record_list_title_date_time)); //date
            header.add(context.getResources().getString(R.string.note_type)); //type
            header.add(context.getResources().getString(R.string.note)); //note

            return header;
        }

        private static List<String> getCSVData(Context context) {
            List<String> datas = new ArrayList<String>();

            // The demo flag is read as a string and parsed, so only a stored value equal to
            // "true", in any case, turns demo mode on.
            boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", Boolean.valueOf(false)).toString());
            DbHelper dbHelper = DbHelper.getDbHelper(context);
            SQLiteDatabase db = dbHelper.openDb();
            AnalysisService analysisService = AnalysisService.newInstance(db, isDemo);

            // Null start and end bounds are passed to the record query, which here is used to
            // export every temperature record.
            List<TMRecordVO> tmRecordVOs = analysisService.findTemperatureRecords(null, null, isDemo);
            // A stored value of "0", which is also the default, selects Celsius; any other value
            // selects Fahrenheit.
            boolean isCelcius = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "PRESSURE_UNIT", "0")).equals("0") ? true : false;

            if (tmRecordVOs != null) {
                for (TMRecordVO tmRecordVO : tmRecordVOs) {
                    double tmValue = tmRecordVO.getTemperature();
                    String tmText = MedicalRecordUtils.getTemperatureValue(tmValue, isCelcius ? TDLinkEnum.TemperatureUnit.Celsius : TDLinkEnum.TemperatureUnit.Fahrenheit, context.getResources(), true);
                    // Each row is two quoted fields: the locale-formatted measurement date and the
                    // temperature text in the chosen unit.
                    datas.add(new StringBuilder().append("\"").append(DateUtils.getDateString(context, context.getResources().getConfiguration().locale, tmRecordVO.getMeasureDate(), true, true)).append("\",")
                            .append("\"").append(tmText).append("\"")
                            .toString());
                }
            }

            return datas;
        }

        /**
         * Unlike the measurement export, notes are limited to a window of 180 days.
         */
        private static List<String> getCSVDataForNote(Context context) {
            List<String> datas = new ArrayList<String>();

            boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", Boolean.valueOf(false)).toString());
            DbHelper dbHelper = DbHelper.getDbHelper(context);
            SQLiteDatabase db = dbHelper.openDb();
            AnalysisService analysisService = AnalysisService.newInstance(db, isDemo);

            Calendar startCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            // The end is one day after the current date object and the start is 180 days before
            // that end. If the current date is day D, the window runs from D−179 to D+1.
            endCalendar.setTime(DateUtils.getCurrentDateToDateObj());
            endCalendar.add(Calendar.DATE, 1);
            startCalendar.setTime(endCalendar.getTime());
            startCalendar.add(Calendar.DATE, -180);
            List<MedicalRecordNoteVO> notes = analysisService.findNotes(startCalendar.getTime(), endCalendar.getTime(), isDemo);

            if (notes != null) {
                // The localized note type names are indexed by the number stored at the front of
                // each note's content.
                String[] types = context.getResources().getStringArray(R.array.note_type);
                for (MedicalRecordNoteVO note : notes) {
                    String type = "";
                    String content = "";
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(note.getMeasureDateTime());
                    // A note's content has the form type index, then ";;;", then text. For
                    // "2;;;said \"hi\"", the type becomes types[2] and the text becomes said
                    // ""hi"", with quotes doubled for CSV.
                    String[] temp_array = note.getContent().split(";;;");
                    if (temp_array.length > 0) {
                        try {
                            int type_index = Integer.parseInt(temp_array[0]);
                            type = types[type_index];
                            // When there is no text part, the content stays empty but the type is
                            // still set.
                            if (temp_array.length > 1)
                                content = temp_array[1].replace("\"", "\"\"");
                        } catch (NumberFormatException e) {
                            // If the leading part is not a number, the first type name is used and
                            // the content stays empty.
                            type = types[0];
                        }
                    }
                    datas.add(new StringBuilder().append("\"").append(DateUtils.getDateString(context, context.getResources().getConfiguration().locale, calendar.getTime(), true, true)).append("\",")
                            .append("\"").append(type).append("\",")
                            .append("\"").append(content).append("\"")
                            .toString());
                }
            }

            return datas;
        }
    }

    /**
     * Shares the log that addLog keeps; it returns false without opening the chooser when no log
     * has been written yet.
     */
    public static boolean ExportLog(Context context, FragmentManager manager) {
        if (!InternetUtils.isOnLine(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }
        if (context == null)
            return false;
        // This must be the same directory and file name that addLog writes to, or the export finds
        // nothing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File saved_txt_file = new File(dir, "TDLink_log.txt");
        if (saved_txt_file.exists()) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.fromFile(saved_txt_file)); //mail

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); //mail
            intent.setType("text/plain");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            context.startActivity(Intent.createChooser(intent, "Send email..."));
            // The path is saved under its own key only after the chooser starts; this method does
            // not delete the log file.
            SharePreferencesUtils.setValueToSharedPreferences(context, "LOG_FILE", saved_txt_file.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Entries are stored newest first. Every call reads the whole file, puts the new timestamped
     * line on top, and rewrites the file from the start.
     */
    public static void addLog(Context context, String log) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File saved_txt_file = new File(dir, "TDLink_log.txt");
        try {
            List<String> lines = new ArrayList<String>();
            if (saved_txt_file.exists()) {
                BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(saved_txt_file), "UTF8"));
                // The byte order mark is written anew on top, so the old one is dropped.
                for (String str = bfr.readLine(); str != null; str = bfr.readLine()) {
                    lines.add(lines.isEmpty() ? str.replace("\uFEFF", "") : str);
                }
                bfr.close();
            }
            // The file is reopened without append, so the lines read above are the only content
            // that survives.
            BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saved_txt_file, false), "UTF8"));
            bfw.write('\uFEFF');

            // keep at most 512 older lines; the new entry goes on top
            if (lines.size() > 512) {
                // Keeps the 512 newest older lines. With 600 lines on file, 88 are dropped, and
                // together with the new entry the result holds 513 lines.
                lines.subList(512, lines.size()).clear();
            }

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            // Each entry is the local time in year-month-day hour:minute:second form, then a
            // colon, then the message.
            bfw.write(String.format("%s:%s", formattedDate, log));
            bfw.newLine();
            for (String line : lines) {
                bfw.write(line);
                bfw.newLine();
            }
            bfw.flush();
            bfw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
