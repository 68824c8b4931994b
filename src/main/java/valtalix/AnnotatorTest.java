/*
 * Measures how well the annotator labels images. Each query file in the collection's files-out
 * folder with the chosen suffix is run through similarity search and annotation transfer. Its
 * returned labels are compared with its expected labels from the annotation files. Per-annotation
 * counts go to test.cmat, and each query's raw weight vector goes to test.tmat. The run ends by
 * printing precision and recall averaged over annotations.
 */
package valtalix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class AnnotatorTest {
	public static void main(String[] args) throws Exception{
		// The first argument, if given, replaces this default collection path.
		String Collection=args.length>0?args[0]:"/home/www/temp/workspace/visible/collections/zabytki-anot";
		File queryFolder=new File(new File(Collection),"files-out");
		int Clusters=50000;
		int Annotations=273;
		String Extension=".rootsift256";
		double t=0.90;
		int k=19;
		// With these values the suffix is ".rootsift256.cluster_50000", and only files ending in
		// exactly that suffix are evaluated.
		String FullExtension=Extension+".cluster_"+Clusters;
		
		// per annotation: R = returned, E = expected, C = correctly returned
		int[] R=new int[Annotations];
		// Each annotation id read from an annotation file or returned by annotateQuery is used as
		// an index here, so every id must be below Annotations.
		int[] E=new int[Annotations];
		int[] C=new int[Annotations];
	
		WebCBIRwithPATSI Anot=new WebCBIRwithPATSI(Collection,
				"",Collection+"/files-annot",
				new RankTransferFunction(),
				t,
				k);
		
		int N=0;
		System.out.println("Scanning folder...");
			File tFile = new File("test.tmat");
			if (!tFile.exists()) {
				tFile.createNewFile();
			}	
		BufferedWriter TMatFile=new BufferedWriter(new FileWriter(tFile.getAbsoluteFile()));
		// While logging is on, each annotateQuery call appends one row to test.tmat; logging is
		// stopped before the writer is closed.
		Anot.BegginLogging(TMatFile);
			for(File f:queryFolder.listFiles()){
				if(f.getName().endsWith(FullExtension)){
					N++;
					System.out.println("Current file: ["+N+"] - "+f.getName());					
					List<Integer> fE=Anot.getAnnotationsForFile(f);
					System.out.print("\tE:");
					for(Integer a:fE){
						E[a]++;
						System.out.print(" "+a);
					}
					System.out.println();
					List<WebCBIRwithPATSI.OrderedWithIndex<String>> fR=Anot.annotateQuery(
							f.getName(),
							Anot.compareAllToQuery(
									f.getAbsolutePath(),
									Clusters)
							);

					System.out.print("\tR:");
					for(WebCBIRwithPATSI.OrderedWithIndex<String> b:fR){
						R[b.getIndex()]++;
						System.out.print(" "+b.getIndex());
					}
					System.out.println();
					System.out.print("\tC:");
					for(WebCBIRwithPATSI.OrderedWithIndex<String> c:fR){
						// A returned annotation counts as correct only when the query's own
						// annotation file also lists it.
						if(fE.contains(c.getIndex())){
							C[c.getIndex()]++;
							System.out.print(" "+c.getIndex());
						}
					}
					System.out.println();					
				}
			}
			Anot.StopLogging();
			TMatFile.close();
		System.out.println("Finished processing "+N+" files...");
		System.out.println("Calculating results...");
		
		int PrecisionN=0;
		int RecallN=0;
		double PrecisionAcc=0;
		double RecallAcc=0;
		int WordsOmmited=0;
		
		File cFile = new File("test.cmat");
		if (!cFile.exists()) {
			cFile.createNewFile();
		}		
	    BufferedWriter CMatFile = new BufferedWriter(new FileWriter(cFile.getAbsoluteFile()));
	    CMatFile.write("Annotation;E;R;C\n");
		for(int i=0;i<Annotations;i++){
			CMatFile.write(i+";"+E[i]+";"+R[i]+";"+C[i]+"\n");
		}
		CMatFile.close();
		
		// Averages are per annotation. For example, E=4 and C=2 adds 0.5 to recall. An annotation
		// with E>0 but R=0 still counts for recall but is left out of precision, and one with E=0
		// is only counted as omitted.
		for(int i=0;i<Annotations;i++){
			if(E[i]!=0){
				RecallAcc+=((double)C[i]/(double)E[i]);
				RecallN++;
				if(R[i]!=0){
					PrecisionAcc+=((double)C[i]/(double)R[i]);
					PrecisionN++;
				}
			} else
				WordsOmmited++;
		}
		
		System.out.println("Precision: "+(PrecisionAcc/PrecisionN));
		System.out.println("Recall:    "+(RecallAcc/RecallN));
		System.out.println("Ommited:   "+WordsOmmited);
	}
}
