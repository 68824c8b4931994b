/*
 * Adds annotation transfer on top of similarity ranking. Taking the ranked list from
 * compareAllToQuery, annotateQuery skips the query and walks the first K other images. For each
 * one it reads the numeric labels in that image's ".annot" file and adds a rank- and
 * similarity-based weight to each label. Labels whose total weight exceeds T are returned, with
 * their names from annotation.list. Between BegginLogging and StopLogging, every weight vector is
 * also written to a caller-owned writer.
 */
package valtalix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WebCBIRwithPATSI extends WebCBIR{
	/**
	 * The caller owns this writer: StopLogging only drops the reference, and the caller closes the
	 * writer.
	 */
	BufferedWriter Log=null;
	void BegginLogging(BufferedWriter newLog){
		Log=newLog;
	}
	void StopLogging(){
		Log=null;
	}
	/**
	 * Each row is the query name followed by every weight, separated by ";".
	 */
	void Log(String File, double[] Transfers) throws IOException{		
		if(Log!=null){
			String ToWrite=File;
			for(int i=0;i<Transfers.length;i++){
				ToWrite+=";"+Transfers[i];
			}
			ToWrite+="\n";
			Log.write(ToWrite);
		}
	}	
	
	public File annotationFolder;
	public TransferFunction transferFunction;
	public double T;
	public int K;
	
	/**
	 * Keeps the numeric annotation id next to its name and weight, so callers can count results by
	 * id.
	 */
	public class OrderedWithIndex<T> extends Ordered<T>{
		private final int Index;
		public int getIndex(){
			return Index;
		}
		
		public OrderedWithIndex(T element,int initIndex,double value) {
			super(element,value);
			Index=initIndex;
		}
	}
	
	public WebCBIRwithPATSI(String basePath, String imagePath, String annotationPath, TransferFunction tf, double t, int k){
		super(basePath,imagePath);
		annotationFolder=new File(annotationPath);
		transferFunction=tf;
		T=t;
		K=k;
	}
	
	/**
	 * Uses rank transfer, T=0.73 and K=19 when these are not given.
	 */
	public WebCBIRwithPATSI(String basePath, String imagePath, String annotationPath){
		super(basePath,imagePath);
		annotationFolder=new File(annotationPath);
		transferFunction=new RankTransferFunction();
		T=0.73;
		K=19;
	}
	
	/**
	 * Each line of annotation.list is "id;name".
	 */
	public Map<Integer,String> getAnnotations() throws Exception{
		Map<Integer,String> map=new HashMap<Integer,String>();
		BufferedReader readList=new BufferedReader(new FileReader(new File(annotationFolder,"annotation.list")));
		String line;
		while((line=readList.readLine())!=null){
			StringTokenizer tokens=new StringTokenizer(line, ";");
			map.put(Integer.parseInt(tokens.nextToken()), tokens.nextToken());
		}
		readList.close();
		return map;
	}
	
	/**
	 * Only the first line is read, as whitespace-separated integer ids.
	 */
	public List<Integer> getAnnotationsFromFile(File file) throws Exception{
		List<Integer> list=new LinkedList<Integer>();
		BufferedReader readFile=new BufferedReader(new FileReader(file));
		StringTokenizer tokens=new StringTokenizer(readFile.readLine());
		while(tokens.hasMoreTokens()){
			list.add(Integer.parseInt(tokens.nextToken()));
		}
		readFile.close();
		return list;
	}
	
	public List<Integer> getAnnotationsForFile(File file) throws Exception{
		return getAnnotationsFromFile(getAnnotationFile(file));
	}
	
	/**
	 * The name up to and including ".png" gets ".annot" added, so "a.png.rootsift256" maps to
	 * "a.png.annot".
	 */
	public File getAnnotationFile(File imageFile){
		String fileName=imageFile.getName();
		int index=fileName.lastIndexOf(".png");
		String imageName=fileName.substring(0, index+4);
		return new File(annotationFolder,imageName+".annot");
	}
	
	// transfers annotations of the K most similar images (excluding the query) and keeps those weighted above T
	public List<OrderedWithIndex<String>> annotateQuery(String query, List<Ordered<String>> similarity) throws Exception{
		Map<Integer, String> annotations=getAnnotations();
		// The array is sized by the number of map entries, so annotation ids must run from 0 to
		// that count minus 1.
		double[] annotationWeights=new double[annotations.keySet().size()];
		
		int currentK=0;
		for(Ordered<String> current : similarity){
			if(current.get().equalsIgnoreCase(query)) continue;
			// This check comes after the query is skipped, so the query never takes a neighbour
			// slot and ranks run from 1 to K.
			if(currentK==K) break;
			currentK++;
			double transfer=transferFunction.TF(currentK, current.value());
			List<Integer> toTransfer=getAnnotationsForFile(new File(current.get()));
			for(Integer i : toTransfer){
				annotationWeights[i]+=transfer;
			}
		}
		
		List<OrderedWithIndex<String>> result=new LinkedList<OrderedWithIndex<String>>();
		// The full weight vector is logged before thresholding.
		Log(query,annotationWeights);
		for(int i=0;i<annotationWeights.length;i++){
			// For example, with T=0.9, weights 0.6 and 0.5 from two neighbours sharing a label sum
			// to 1.1 and are kept, while 0.6 alone is dropped.
			if(annotationWeights[i]>T){
				result.add(new OrderedWithIndex<String>(annotations.get(i),i,annotationWeights[i]));
			}
		}
		Collections.sort(result);
		return result;
	}

	public static void printAnnotation(List<OrderedWithIndex<String>> result, boolean enclose, boolean skipRuins){
		if(enclose) System.out.println("<result>");
		System.out.println("\t<group name=\"Annotations\">");
		for(Ordered<String> o : result){
			// With skipRuins set, an entry named "ruina" is not printed.
			if(!skipRuins || !o.get().equals("ruina")){
				System.out.println("\t<text>- "+o.get()+": "+o.value()+"</text>");
			}
		}
		System.out.println("\t</group>");
		if(enclose) System.out.println("</result>");
	}
	
	public void printShortSimilarity(List<Ordered<String>> result, String queryData,boolean enclose){
		if(enclose) System.out.println("<result>");
		System.out.println("\t<group name=\"Most similar images\">");
		int currentK=0;
		for(Ordered<String> current : result){
			if(current.get().equalsIgnoreCase(queryData)) continue;
			if(currentK==K) break;
			currentK++;
			String out=current.get();
			out=out.substring(0, out.lastIndexOf(".png")+4);
			// This prefix is removed, so the path printed is relative to the served folder.
			System.out.println("\t<image src='"+(new File(imageFolder,out).getAbsolutePath().replace("/home/www/temp/workspace/visible/","")+"'/>"));
			System.out.println("\t<text>Similarity: "+current.value()+"</text>");
		}
		System.out.println("\t</group>");
		if(enclose) System.out.println("</result>");
	}
	
	/**
	 * The eight arguments are the query, the cluster count, the extension, the base, image and
	 * annotation folders, T and K.
	 */
	public static void main(String[] args) {
		if(args.length != 8){
			System.out.println("No correct query given:");
			for(String s : args) System.out.print(s+" ");
			return;
		}

		String query=args[0];
		String clust=args[1];
		String exten=args[2];
		int clusters = Integer.parseInt(clust);
		String queryData=query+exten+".cluster_"+clusters;
		queryData=queryData.replace("collections/zabytki-anot/demo-queries/", "");
		WebCBIRwithPATSI Anot=new WebCBIRwithPATSI(args[3],args[4],args[5],
				new RankTransferFunction(),
				Double.parseDouble(args[6]),
				Integer.parseInt(args[7]));
		try{
			List<Ordered<String>> CBIRresults=Anot.compareAllToQuery(queryData,clusters);
			List<OrderedWithIndex<String>> ANOTresults=Anot.annotateQuery(
					queryData,
					CBIRresults);
			System.out.println("<result>");
			printAnnotation(ANOTresults,false,true);
			Anot.printShortSimilarity(CBIRresults,queryData,false);
			System.out.println("</result>");	
		}catch(Exception ex){
		// Errors are printed to standard output in the same result format, with the stack trace
		// inside a text element.
		System.out.println("<result>");
		System.out.println("<text>Something went wrong:</text>");
		System.out.println("<text>Query: "+queryData+"</text>");
		System.out.println("<text>Could find: "+(new File(queryData)).exists()+"</text>");
		System.out.print("<text>");
		ex.printStackTrace(System.out);
		System.out.println("</text>");
		System.out.println("</result>");
		}
	}
}
