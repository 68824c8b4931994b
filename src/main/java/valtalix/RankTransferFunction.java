package valtalix;

// PATSI rank transfer: the image at rank r passes each of its annotations on with weight 1/r
public class RankTransferFunction implements TransferFunction {
	/**
	 * Similarity is ignored, so rank 2 always weighs 0.5.
	 */
	@Override
	public double TF(int rank, double similarity) {
		return 1.0/rank;
	}
}
