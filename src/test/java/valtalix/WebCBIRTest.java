/*
 * Tests run the retrieval and annotation entry points on the bundled sample collection, capture
 * what they print, and check the ranking, the similarity values, which annotations survive, the
 * error messages and the evaluation matrices. Helpers find the sample folder, redirect System.out
 * while a program runs, and build the eight PATSI arguments around a query name.
 */
package valtalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class WebCBIRTest {
	interface Program{
		void run() throws Exception;
	}

	static String sample(){
		try{
			// File(URI) accepts only a file-scheme URI, so the sample folder must sit unpacked on
			// the classpath.
			return new File(WebCBIRTest.class.getResource("/sample").toURI()).getPath();
		}catch(Exception ex){
			// Wrapping the checked exceptions lets tests call this without declaring them.
			throw new RuntimeException(ex);
		}
	}

	static String output(Program program) throws Exception{
		PrintStream old=System.out;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Autoflush and UTF-8 here match the decoding on the return line, so non-ASCII text
		// survives.
		System.setOut(new PrintStream(out,true,"UTF-8"));
		try{
			program.run();
		}finally{
			// Restoring in finally keeps a failing program from leaving later tests writing into
			// this buffer.
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	static String[] patsiArgs(String query){
		String c=sample();
		// The last two values, 0.6 and 2, decide which annotations and neighbour images the
		// annotation test expects to survive.
		return new String[]{query,"50000",".rootsift256",c,c+"/images",c+"/files-annot","0.6","2"};
	}

	@Test
	public void retrievalRanksTheCollectionWithoutTheQuery() throws Exception{
		String c=sample();
		String out=output(()->WebCBIR.main(new String[]{"church2.png","50000",".rootsift256",c,c+"/images"}));
		assertTrue(out.contains("<text>Processed 4 images.</text>"));
		// The query itself must not appear among the ranked results.
		assertFalse(out.contains("church2.png"));
		int church1=out.indexOf("church1.png'/><text>Similarity: 0.5659164</text>");
		int castle1=out.indexOf("castle1.png'/><text>Similarity: 0.2966651</text>");
		int ruins1=out.indexOf("ruins1.png'/><text>Similarity: 0.19069044</text>");
		// indexOf gives -1 for a missing line, so these comparisons check both presence and
		// descending order.
		assertTrue(out,church1>0 && church1<castle1 && castle1<ruins1);
	}

	@Test
	public void imageZeroScoresOneAgainstItselfThroughItsOwnWord() throws Exception{
		WebCBIR cbir=new WebCBIR(sample(),"");
		List<WebCBIR.Ordered<String>> result=cbir.compareAllToQuery(sample()+"/files-out/church1.png.rootsift256.cluster_50000",50000);
		// Querying with a collection file returns that same file first, with similarity 1.
		assertEquals("church1.png.rootsift256.cluster_50000",result.get(0).get());
		assertEquals(1.0,result.get(0).value(),1e-5);
		assertEquals(0.5659164,result.get(1).value(),1e-6);
	}

	@Test
	public void compareTwoQueriesMultipliesTheWordHistograms(){
		WebCBIR cbir=new WebCBIR(sample(),"");
		// Four is the product of the two word histograms for this pair.
		assertEquals(4,cbir.compareTwoQueries("church1.png.rootsift256.cluster_50000","church2.png.rootsift256.cluster_50000"));
	}

	// castle1: ruins1 (zamek, ruina) at rank 1, church2 (kosciol) at rank 2 with 0.5, church1 beyond K
	@Test
	public void annotationKeepsTheKImagesAndTheWeightsOverT() throws Exception{
		String out=output(()->WebCBIRwithPATSI.main(patsiArgs("castle1.png")));
		assertTrue(out,out.contains("<text>- zamek: 1.0</text>"));
		assertFalse(out.contains("ruina"));
		assertFalse(out.contains("kosciol"));
		assertTrue(out.contains("ruins1.png'/>") && out.contains("church2.png'/>"));
		assertFalse(out.contains("church1.png") || out.contains("castle1.png"));
	}

	@Test
	public void annotationReportsAMissingQuery() throws Exception{
		String out=output(()->WebCBIRwithPATSI.main(patsiArgs("nothere.png")));
		assertTrue(out,out.contains("<text>Something went wrong:</text>"));
		// The report echoes the derived file name: query, extension, then ".cluster_" and the word
		// count.
		assertTrue(out.contains("<text>Query: nothere.png.rootsift256.cluster_50000</text>"));
		assertTrue(out.contains("<text>Could find: false</text>"));
	}

	@Test
	public void wrongArgumentCountIsRefused() throws Exception{
		assertEquals("No correct query given.\n",output(()->WebCBIR.main(new String[]{"church1.png"})));
		// The PATSI refusal prints each argument followed by a space and ends without a newline.
		assertEquals("No correct query given:\nchurch1.png ",output(()->WebCBIRwithPATSI.main(new String[]{"church1.png"})));
	}

	@Test
	public void evaluationLeavesEachQueryOutOfItsOwnAnnotation() throws Exception{
		String out=output(()->AnnotatorTest.main(new String[]{sample()}));
		assertTrue(out,out.contains("Precision: 0.5\n"));
		assertTrue(out.contains("Recall:    0.5\n"));
		assertTrue(out.contains("Ommited:   269\n"));
		// The matrices are read from the working directory.
		List<String> cmat=Files.readAllLines(new File("test.cmat").toPath());
		assertEquals(274,cmat.size());
		assertEquals("3;2;2;0",cmat.get(4));
		assertEquals(4,Files.readAllLines(new File("test.tmat").toPath()).size());
	}
}
