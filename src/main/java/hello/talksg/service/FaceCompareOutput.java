package hello.talksg.service;

/**
 * JSON answer of the face pair verification API, filled by Gson from the field names.
 */
public class FaceCompareOutput {

    /** 0 when the comparison ran. */
    private int pair_verify_result;
    /** Similarity in percent. */
    private double pair_verify_similarity;
    private String message;

    public int getPair_verify_result() {
        return pair_verify_result;
    }

    public double getPair_verify_similarity() {
        return pair_verify_similarity;
    }

    public String getMessage() {
        return message;
    }
}
