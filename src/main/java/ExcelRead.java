/*
 * Runs a map-only Hadoop job that reads the first sheet of each OOXML (.xlsx) input file and
 * routes its rows to named outputs by trading type and numeric thresholds. ExcelInputFormat keeps
 * each file whole and hands it to ExcelRecordReader, which uses ExcelParser to turn the sheet into
 * tab-separated lines, one per row, and serves them keyed by line index. ExcelMapper splits each
 * line into columns and writes matching lines through MultipleOutputs, which setup creates and
 * cleanup closes. main registers the five named outputs the mapper writes to.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelRead {
	public static class ExcelMapper extends Mapper<LongWritable, Text, Text, Text> {
		/**
		 * Counts lines reaching the final else branch; since one task reads one whole file, the
		 * count starts at zero per file and the first such line of each file is dropped.
		 */
		int i=0;
		MultipleOutputs<Text, Text> mos;

		protected void setup(@SuppressWarnings("rawtypes") Context context) throws IOException, InterruptedException {
			mos = new MultipleOutputs(context);
		}

		    
			public void map(LongWritable key, Text value,@SuppressWarnings("rawtypes") Context context)

					throws InterruptedException, IOException {
	  		

				String line = value.toString();
				// Columns are tab-separated, as written by ExcelParser; a row with fewer than
				// seven cells, such as an empty row, is skipped.
				String st[]=line.split("	");
				if(st.length<7) return;
	
				// Numeric cells arrive as Double strings, e.g. 25000 becomes "25000.0", which
				// parseDouble reads back; a non-numeric value in columns 4 to 6 throws
				// NumberFormatException once that column is parsed.
				String type_of_trading=st[2];
			   String loc=st[3];
				String open_bal=st[4];
				String close_bal=st[5];
				String fluctuate_rate=st[6];
			   if(type_of_trading.equals("SIP")){
			   
			   // The two tests are independent, so one row can reach both outputs: opening 30000,
			   // closing 21000, rate 25 passes both.
			   if(Double.parseDouble(open_bal)>25000.0 && Double.parseDouble(fluctuate_rate)>10.0){
				   // The whole input line is the key and the value is null, so TextOutputFormat
				   // writes just the line; the absolute base path puts these files outside the
				   // job's output directory.
				   mos.write("HighDemandMarket",new Text(value),null,"/Custome_Output/ExcelUC/HighDemandMarket");
			   }
			   if((Double.parseDouble(close_bal)<22000.0) && (Double.parseDouble(fluctuate_rate)>20.0 && Double.parseDouble(fluctuate_rate)<30.0)){
					  mos.write("OngoingMarketStrategy",new Text(value),null,"/Custome_Output/ExcelUC/OngoingMarketStrategy");
			   }
			} else if(type_of_trading.equals("ShortTerm")){
			   
			   // Balance and location checks are independent, so a ShortTerm row may be written
			   // twice.
			   if(Double.parseDouble(open_bal)<5000.0){
			    		  mos.write("WealthyProduct",new Text(value),null,"/Custome_Output/ExcelUC/WealthyProduct");
			   
				  }
			   // Matching is exact and case-sensitive.
			   if((loc.equals("NewYork")) || (loc.equals("California"))){
			    		  mos.write("ReliableProduct",new Text(value),null,"/Custome_Output/ExcelUC/ReliableProduct");
			    
				  }
			   
				 
			  }
			  else{
					   // the first row reaching this branch is skipped
					   if(i!=0){
							   mos.write("OthersProduct",new Text(value),null,"/Custome_Output/ExcelUC/OtherProduct");
							  
				   }
					   i++;
   
			
			  }
		}
		    protected void cleanup(@SuppressWarnings("rawtypes") Context context) throws IOException, InterruptedException {
		        mos.close();
		    }


		}
	public static class ExcelRecordReader extends RecordReader<LongWritable, Text>{
		private LongWritable key;
		private Text value;
		private InputStream is;
		private String[] strArrayofLines;

		@Override
		public void initialize(InputSplit genericSplit, TaskAttemptContext context)
				throws IOException, InterruptedException {
		      // FileInputFormat produces FileSplits, so the cast holds for this input format.
		      FileSplit split = (FileSplit) genericSplit;
		      Configuration job = context.getConfiguration();
		      Path file = split.getPath();
		      FileSystem fs = file.getFileSystem(job);
		      is=fs.open(split.getPath());
		      // The whole workbook is parsed into one in-memory string; the parser closes the
		      // stream itself.
		      String line=new ExcelParser().parseExcelData(is);
		      // Every row ends in "\n" and split drops trailing empty strings, so there is no
		      // empty last record; an empty sheet still yields one empty line, which the mapper
		      // skips.
		      strArrayofLines= line.split("\n"); 
		}
	
	
		@Override
		public boolean nextKeyValue() throws IOException, InterruptedException {
		      if (key == null) {
		         key = new LongWritable(0);
		         value =new Text(strArrayofLines[0]);
		      } else {
		         if(key.get()>=strArrayofLines.length-1)
		            return false;
		         int pos=(int)key.get();
		         key.set(pos+1);
		         value.set(strArrayofLines[pos+1]);
		 
		      }
		      if (key==null || value== null) {
		         return false;
		      } else {
		       return true;
		      }
		}
	
		@Override
		public LongWritable getCurrentKey() throws IOException, InterruptedException {
			return key;
		}

		@Override
		public Text getCurrentValue() throws IOException, InterruptedException {
			return value;
		}

		@Override
		public float getProgress() throws IOException, InterruptedException {
			// Progress stays 0 for the whole task.
			return 0;
		}

		@Override
		public void close() throws IOException {
			if(is != null){
				is.close();
			}
		}
		
	}
	/**
	 * Each reader opens and parses the whole file from its split's path, so a file is never split.
	 */
	public static class ExcelInputFormat extends FileInputFormat<LongWritable,Text>{

		@Override
		protected boolean isSplitable(JobContext context, Path file) {
			return false;
		}

		@Override
		public RecordReader<LongWritable, Text> createRecordReader(
				InputSplit split, TaskAttemptContext context)
				throws IOException, InterruptedException {
			return new ExcelRecordReader();
		}
	    
	}
	public static class ExcelParser {

		private StringBuilder currentString = null;
		/**
		 * Counts appended string, numeric and boolean cells, not bytes.
		 */
		private long bytesRead =0;
		

		public String parseExcelData(InputStream is) throws IOException{
			try{
				 XSSFWorkbook workbook = new XSSFWorkbook(is);
				 XSSFSheet sheet = workbook.getSheetAt(0);     //get sheet
				 Iterator<Row> rowIterator = sheet.iterator();
				 currentString =new StringBuilder();
				 while (rowIterator.hasNext()) {
					 Row row = rowIterator.next();
					 Iterator<Cell> cellIterator = row.cellIterator();   
					 while (cellIterator.hasNext()) {
						 Cell cell = cellIterator.next();
						 // Blank, formula and error cells get no text or tab, so later cells shift
						 // one column left in the line the mapper indexes.
						 switch (cell.getCellType()) {
						 case Cell.CELL_TYPE_STRING:
							 bytesRead++;
							 // Each cell is followed by a tab, so every line ends in a tab that
							 // the mapper's split discards.
							 currentString.append(cell.getStringCellValue()+"	");
							 break; 
						case Cell.CELL_TYPE_NUMERIC:
							 bytesRead++;
							 // Dates stored as numbers come out as their numeric serial value.
							 currentString.append(cell.getNumericCellValue()+"	");
							 break;
						case Cell.CELL_TYPE_BOOLEAN: 
							 bytesRead++;
							 currentString.append(cell.getBooleanCellValue()+"	");
							 break;
						 } //end of switch
					 } //end of while
						currentString.append("\n");
				 } //end of while
	
				 is.close(); 
	
			}catch(IOException ioe){
				throw ioe;
	
			}
			return currentString.toString();
	
		}
		public long getBytesRead() {
			return bytesRead;
		}

		}
	public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException{
		Configuration conf=new Configuration();
		Job mrjob=new Job(conf,"UserStory");
		mrjob.setJarByClass(ExcelRead.class);
		mrjob.setMapperClass(ExcelMapper.class);
		// With no reducers, mapper output is written straight to the output files.
		mrjob.setNumReduceTasks(0);
		
		mrjob.setInputFormatClass(ExcelInputFormat.class);
		FileInputFormat.addInputPath(mrjob,new Path(args[0]));
		Path outpath=new Path(args[1]);
		// Deletes any existing output directory recursively, since an existing one makes the job
		// fail at submission.
		outpath.getFileSystem(conf).delete(outpath,true);
		FileOutputFormat.setOutputPath(mrjob,new Path(args[1]));
		mrjob.setOutputKeyClass(LongWritable.class);
		mrjob.setOutputValueClass(Text.class);
		// These names must match the strings passed to mos.write; the OthersProduct output writes
		// under the base path OtherProduct.
		MultipleOutputs.addNamedOutput(mrjob,"HighDemandMarket", TextOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(mrjob,"OngoingMarketStrategy", TextOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(mrjob,"WealthyProduct", TextOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(mrjob,"ReliableProduct", TextOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(mrjob,"OthersProduct", TextOutputFormat.class, Text.class, Text.class);
		System.exit(mrjob.waitForCompletion(true)?0:1);
		}
}
