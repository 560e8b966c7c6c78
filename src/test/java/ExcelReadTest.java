/*
 * Builds a small workbook, runs the ExcelRead program on it in a child JVM and checks which rows
 * end up in each of five named output groups under a fixed absolute output directory. A second
 * test checks that a missing input path gives a nonzero exit code. The temporary folder holds the
 * input, and because it comes first on the child classpath, the core-site.xml written there is
 * found by the child.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelReadTest {
	static final String OUT = "/Custome_Output/ExcelUC";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the child JVM's exit code. Stderr is merged into stdout and copied to this process's
	 * stdout before waiting, so the child cannot stall on a full pipe.
	 */
	int run(String input) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				tmp.getRoot() + File.pathSeparator + System.getProperty("java.class.path"), "ExcelRead", input, OUT)
				.redirectErrorStream(true).start();
		p.getInputStream().transferTo(System.out);
		return p.waitFor();
	}

	/**
	 * Joins every file whose name starts with the given name plus "-m-", so output spread over
	 * several such files is compared as one string.
	 */
	static String read(String name) throws Exception {
		StringBuilder all = new StringBuilder();
		for (File f : new File(OUT).listFiles((dir, file) -> file.startsWith(name + "-m-")))
			all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return all.toString();
	}

	@Test
	public void sortsRowsIntoTheFiveNamedOutputs() throws Exception {
		// Splits far smaller than the workbook: each file must still be read once.
		Files.write(new File(tmp.getRoot(), "core-site.xml").toPath(), ("<configuration><property><name>"
				+ "mapreduce.input.fileinputformat.split.maxsize</name><value>512</value></property></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		File in = tmp.newFolder("in");
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(new File(in, "trades.xlsx"))) {
			XSSFSheet sheet = wb.createSheet();
			// The rows include a header, an empty row and a short row, none of which appear in any
			// expected output. Row 1 is expected in two outputs.
			Object[][] rows = {
					{ "Id", "Flag", "Type", "Location", "Open", "Close", "Rate" },
					{ 1, true, "SIP", "Boston", 30000, 21000, 25 },
					{ 2, false, "SIP", "Boston", 25000, 30000, 15 },
					{ 3, false, "SIP", "Boston", 30000, 21000, 10 },
					{ 4, false, "SIP", "Boston", 26000, 21000, 20 },
					{ 5, false, "SIP", "Boston", 1000, 21000, 30 },
					{},
					{ 9, false, "SIP" },
					{ 6, false, "ShortTerm", "NewYork", 4000, 100, 1 },
					{ 7, false, "ShortTerm", "California", 6000, 100, 1 },
					{ 8, false, "Bond", "Texas", 1, 2, 3 } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					Object v = rows[r][c];
					// Integers are stored as numeric cells holding doubles, so the expected output
					// prints them as values such as 30000.0.
					if (v instanceof String) row.createCell(c).setCellValue((String) v);
					else if (v instanceof Boolean) row.createCell(c).setCellValue((Boolean) v);
					else row.createCell(c).setCellValue(((Integer) v).doubleValue());
				}
			}
			wb.write(os);
		}
		assertEquals(0, run(in.getPath()));
		// Each expected line is the row's cells joined with tabs, including a trailing tab before
		// the newline.
		assertEquals("1.0\ttrue\tSIP\tBoston\t30000.0\t21000.0\t25.0\t\n"
				+ "4.0\tfalse\tSIP\tBoston\t26000.0\t21000.0\t20.0\t\n", read("HighDemandMarket"));
		assertEquals("1.0\ttrue\tSIP\tBoston\t30000.0\t21000.0\t25.0\t\n", read("OngoingMarketStrategy"));
		assertEquals("6.0\tfalse\tShortTerm\tNewYork\t4000.0\t100.0\t1.0\t\n", read("WealthyProduct"));
		assertEquals("6.0\tfalse\tShortTerm\tNewYork\t4000.0\t100.0\t1.0\t\n"
				+ "7.0\tfalse\tShortTerm\tCalifornia\t6000.0\t100.0\t1.0\t\n", read("ReliableProduct"));
		assertEquals("8.0\tfalse\tBond\tTexas\t1.0\t2.0\t3.0\t\n", read("OtherProduct"));
	}

	@Test
	public void missingInputFailsTheProgram() throws Exception {
		// The "absent" entry is never created, so this path does not exist.
		assertNotEquals(0, run(new File(tmp.getRoot(), "absent").getPath()));
	}
}
