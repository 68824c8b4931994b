package valtalix;

// weight with which an image of the given rank (counted from 1) and similarity passes its annotations on to the query
public interface TransferFunction {
	/**
	 * Implementations may ignore similarity, as the rank transfer does.
	 */
	public double TF(int rank, double similarity);
}
