/*
 * Ranks every indexed image by similarity to one query image, using bag-of-visual-words data and
 * an on-disk inverted index. A query file's cluster ids are read and sorted, then grouped into
 * runs. Each run is scored against that cluster's inverted list with idf weights. The totals are
 * normalised with per-image stats and sorted in descending order as Ordered pairs. The static
 * readers all resolve paths against baseFolder, so a WebCBIR must be constructed before they are
 * called.
 */
package valtalix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class WebCBIR{
	/**
	 * These are static, so every instance shares them and the most recently constructed instance
	 * decides where the static readers look.
	 */
	public static File baseFolder;
	public static File imageFolder;
	
	class Ordered<T> implements Comparable<Ordered<T>>{
		private double value;
		private T element;
		public Ordered(T element, double value){
			this.element=element;
			this.value=value;
		}
		public T get(){return element;}
		public double value(){return value;}
		
		// descending order by value
		@Override
		public int compareTo(Ordered<T> other) {
			// The arguments are reversed so that higher values sort first.
			return Double.compare(other.value,value);
		}
	}
	
	public WebCBIR(String basePath, String imagePath){
		baseFolder=new File(basePath);
		imageFolder=new File(imagePath);
	}	
	
	/**
	 * The file holds the cluster id, a count and that many image positions. The method returns
	 * null if the stored id differs from word or the file cannot be opened.
	 */
	public static int[] readIndex(int word){
		int[] data=null;
		
		File contentFile=new File(baseFolder,"index/"+word+".txt");
		Scanner scanner=null;
		try{
			scanner=new Scanner(contentFile,"UTF-8");
			int cluster=scanner.nextInt();
			if(cluster!=word){
				scanner.close();
				return data;
			}
			int count=scanner.nextInt();
			// one extra trailing slot so the last run is closed in compareAllToQuery
			data=new int[count+1];
			for(int i=0;i<count;i++){
				data[i]=scanner.nextInt();
			}
			// No image position equals -1, so this trailing value closes the last run of equal
			// entries in compareAllToQuery's inner loop.
			data[count]=-1;
			scanner.close();
		}catch(Exception ex){
			ex.printStackTrace();
			if(scanner!=null) scanner.close();
		}
		return data;
	}
	
	/**
	 * The first line is a count, and each following line holds a length and an L1 value.
	 * compareAllToQuery reads both rows at the same position as the readContent list.
	 */
	public static float[][] readStats(){
		float[][] content=null;
		
		File contentFile=new File(baseFolder,"index/stat.txt");
		BufferedReader in=null;
		try{
			in=new BufferedReader(new FileReader(contentFile));
			String cntLine=in.readLine();
			int count=Integer.parseInt(cntLine);
			content=new float[2][count];
			for(int i=0;i<count;i++){
				String line=in.readLine();
				String[] parts=line.split(" ");
				content[0][i]=Integer.parseInt(parts[0]);
				content[1][i]=Float.parseFloat(parts[1]);
			}
			in.close();
		}catch(Exception ex){
			ex.printStackTrace();
			if(in!=null) try{ in.close(); }catch(Exception f){}
		}
		return content;
	}
	
	/**
	 * Returns idf weights indexed by cluster id, read as a count followed by that many floats.
	 */
	public static float[] readWeights(int cluster){
		float[] content=null;
		
		File contentFile=new File(baseFolder,"index/weights-idf.txt");
		Scanner scanner=null;
		try{
			scanner=new Scanner(contentFile,"UTF-8");
			int count=scanner.nextInt();
			content=new float[count];
			for(int i=0;i<count;i++){
				content[i]=Float.parseFloat(scanner.next());
			}
			scanner.close();
		}catch(Exception ex){
			ex.printStackTrace();
			if(scanner!=null) scanner.close();
		}
		return content;
	}
	
	/**
	 * The path is tried as given first and then under files-out. The first number must be 1,
	 * otherwise null is returned.
	 */
	public static int[] readData(String queryData){
		int[] data=null;
		
		File contentFile=new File(queryData);
		if(!contentFile.exists()){
			contentFile=new File(baseFolder,"files-out/"+queryData);
		}
		Scanner scanner=null;
		try{
			scanner=new Scanner(contentFile,"UTF-8");
			int dim=scanner.nextInt();
			if(dim!=1){
				scanner.close();
				return null;
			}
			int count=scanner.nextInt();
			data=new int[count];

			for(int i=0;i<count;i++){
				// skip the five tokens preceding the cluster id
				scanner.next();
				scanner.next();
				scanner.next();
				scanner.next();
				scanner.next();
				data[i]=scanner.nextInt();
			}
			scanner.close();
		}catch(Exception ex){
			ex.printStackTrace();
			if(scanner!=null) scanner.close();
		}

		return data;
	}
	
	public static List<String> readContent(){
		List<String> content=new ArrayList<String>();
		
		File contentFile=new File(baseFolder,"index/header.txt");
		BufferedReader in=null;
		try{
			in=new BufferedReader(new FileReader(contentFile));
			String cntLine=in.readLine();
			int count=Integer.parseInt(cntLine);
			for(int i=0;i<count;i++){
				String text=in.readLine();
				content.add(text);
			}
			in.close();
		}catch(Exception ex){
			ex.printStackTrace();
			if(in!=null) try{ in.close(); }catch(Exception f){}
		}
		return content;
	}
	
	/**
	 * Thresholds are checked from the top down, so 0.6 gives "High" and 0.1 gives "Low".
	 */
	public static String nameSimilarity(float value){
		if(value>=0.75f){
			return "Very high";
		}
		if(value>=0.5f){
			return "High";
		}
		if(value>=0.25f){
			return "Medium";
		}
		return "Low";
	}

	public static void printSimilarity(List<Ordered<String>> result,String query,boolean enclose){
		if(enclose) System.out.println("<result>");
		System.out.println("<text>Processed "+result.size()+" images.</text>");
		// Only the first 20 positions are looked at, and a skipped query entry still uses one of
		// them.
		int count=Math.min(20, result.size());
		for(int i=0;i<count;i++){
			String out=result.get(i).get();
			if(out.equals(query)) continue;
			// The name is cut just after ".png" so that it points at the image file.
			int resIndex=out.lastIndexOf(".png");
			out=out.substring(0, resIndex+4);
			System.out.print("<image src='"+(new File(imageFolder,out)).getAbsolutePath()+"'/>");
			System.out.print("<text>Similarity: "+(float)result.get(i).value()+"</text>");
			System.out.println();
		}
		if(enclose) System.out.println("</result>");
	}	
	
	/**
	 * Gives the dot product of the two cluster-count histograms. For example, {3,3,5} and {3,5,5}
	 * give 2*1+1*2=4.
	 */
	public int compareTwoQueries(String firstQuery, String secondQuery){
		int[] data1=readData(firstQuery);
		int[] data2=readData(secondQuery);
		
		// Every cluster id in either query must be below this size.
		int cl=100000;
		int[] h1=new int[cl];
		int[] h2=new int[cl];
		
		for(int cluster : data1){
			h1[cluster]++;
		}
		
		for(int cluster : data2){
			h2[cluster]++;
		}
		
		int sim=0;
		for(int i=0;i<cl;i++){
			sim+=h1[i]*h2[i];
		}
		return sim;
	}

	public List<Ordered<String>> compareAllToQuery(String queryData, int clusters) throws Exception{
		List<String> content=readContent();
		float[][] stat=readStats();
		float[] len=stat[0];
		float[] nL1=stat[1];
		float[] idf=readWeights(clusters);
		int[] data=readData(queryData);
		// Sorting groups equal cluster ids into runs, so each run's length is that cluster's count
		// in the query.
		Arrays.sort(data);
		
		int[][] index=new int[clusters][];
		float[] similarity=new float[content.size()];
		float queryL1=0;
		for(int i=0;i<data.length;i++){
			queryL1+=idf[data[i]];
		}
		int clust=-1;
		int cQuery=0;
		// walk runs of equal cluster ids in the sorted query and accumulate weighted matches from the inverted index
		for(int i=0;i<data.length;i++){
			cQuery++;
			if(i==(data.length-1) || data[i]!=data[i+1]){
				clust=data[i];
				// Inverted lists are cached only for the duration of this call.
				if(index[clust]==null){
					index[clust]=readIndex(clust);

					if(index[clust]==null){
						throw new Exception("Blad indeksu odwrotnego: "+clust);
					}
				}
				// For example, a run of 3 with idf 2 in a 7-entry query gives sqrt(3*2/6)=1.
				float vQuery=(float)Math.sqrt(cQuery*idf[clust]/(data.length-1));
				int cDatab=0;
				// The inner loop relies on all entries for one image being next to each other.
				// cDatab is that image's count, and the -1 sentinel closes the final run.
				for(int j=0,clInd[]=index[clust];j<clInd.length-1;j++){
					cDatab++;
					if(clInd[j]!=clInd[j+1]){
						float vDatab=(float)Math.sqrt(cDatab*idf[clust]/len[clInd[j]]);
						similarity[clInd[j]]+=vQuery*vDatab;
						cDatab=0;
					}
				}
				cQuery=0;
			}
		}

		for(int i=0;i<content.size();i++){
			// Each score is divided by the square root of the query's and the image's
			// length-scaled L1 terms.
			float norm=(float)Math.sqrt((queryL1/(data.length-1))*(nL1[i]/len[i]));
			similarity[i]/=norm;
			// Images longer than 7000 get a fixed tiny score and sink to the bottom of the
			// ranking.
			if(len[i]>7000){
				similarity[i]=0.001f;
			}
		}
		List<Ordered<String>> result=new ArrayList<Ordered<String>>();
		for(int i=0;i<content.size();i++){
			result.add(new Ordered<String>(content.get(i), similarity[i]));
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * The five arguments are the query path, the cluster count, the feature extension, the base
	 * folder and the image folder.
	 */
	public static void main(String[] args) {
		if(args.length != 5){
			System.out.println("No correct query given.");
			return;
		}

		String query=args[0];
		String clust=args[1];
		String exten=args[2];
		int clusters = Integer.parseInt(clust);
		String queryData=query+exten+".cluster_"+clusters;
		queryData=queryData.replace("collections/zabytki-full/demo-queries/", "");
		WebCBIR CBIR=new WebCBIR(args[3],args[4]);
		try{
			WebCBIR.printSimilarity(CBIR.compareAllToQuery(queryData, clusters), queryData,true);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
