// Replacement for the base library's spreadsheet helpers (Apache POI; files are kept in a temporary folder and named by file: URLs).
package kd.pmgt.pmbs.common.utils.poi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class POIHelper {

    private static final String KEY_SEPARATOR = ",";

    private POIHelper() {
    }

    // Writes a workbook: one header row (titles of mandatory columns in red bold) and one row per
    // data object, its values taken by the column keys. Returns the file's URL for download.
    public static String exportExcel(String fileName, String sheetName, String[] header, String[] columnKeys,
            List<String> mustFillColumns, JSONArray data) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            CellStyle mustFillStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            font.setColor(IndexedColors.RED.getIndex());
            mustFillStyle.setFont(font);
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < header.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(header[i]);
                if (mustFillColumns != null && mustFillColumns.contains(header[i])) {
                    cell.setCellStyle(mustFillStyle);
                }
            }
            int rowIndex = 1;
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    Row row = sheet.createRow(rowIndex++);
                    for (int c = 0; c < columnKeys.length; c++) {
                        Object value = item == null ? null : item.get(columnKeys[c]);
                        row.createCell(c).setCellValue(value == null ? "" : value.toString());
                    }
                }
            }
            File file = newFile(fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file.toURI().toString();
        } catch (IOException e) {
            throw new KDBizException("Excel export failed: " + e.getMessage());
        }
    }

    // The column keys as one text, read back by importProjTeamExcel.
    public static String stringArrayToHash(String[] columnKeys) {
        return String.join(KEY_SEPARATOR, columnKeys);
    }

    // Rows after the header row of the workbook's first sheet, each as an object keyed by the
    // column keys (cell text); blank rows are left out.
    public static JSONArray importProjTeamExcel(String url, String columnHash) {
        List<String> keys = Arrays.asList(columnHash.split(KEY_SEPARATOR, -1));
        JSONArray rows = new JSONArray();
        try (InputStream in = open(url); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                boolean blank = true;
                for (int c = 0; c < keys.size(); c++) {
                    Cell cell = row.getCell(c);
                    String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        blank = false;
                    }
                    item.put(keys.get(c), text);
                }
                if (!blank) {
                    rows.add(item);
                }
            }
        } catch (IOException e) {
            throw new KDBizException("Excel import failed: " + e.getMessage());
        }
        return rows;
    }

    private static InputStream open(String url) throws IOException {
        if (url.startsWith("file:") || url.contains("://")) {
            return new URL(url).openStream();
        }
        return new FileInputStream(url);
    }

    private static File newFile(String fileName) throws IOException {
        File dir = Files.createTempDirectory("pmbs-export").toFile();
        dir.deleteOnExit();
        String name = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(dir, name.endsWith(".xlsx") ? name : name + ".xlsx");
        file.deleteOnExit();
        return file;
    }
}
