/*
 * Holds one review as a mutable value: a numeric id and item id, a user id, a vote count, and the
 * text, date and source as strings. Each field has a getter and a setter. The no-argument
 * constructor leaves the longs and the int at zero and the strings null.
 */
package net.gartavel.audio.items;

public class Review {

    private long mId;
    private long mItemId;
    private String mUserId;
    /**
     * The setter enforces no range on the vote count.
     */
    private int mVoteNum;
    private  String strText;
    private String strDate;
    private String strSource;

    public Review(){}

    /**
     * Copies all seven arguments in order and keeps the date as a String, with no parsing or
     * checking.
     */
    public Review(long iId, long itemId, String userId, int voteNum, String Text, String Date, String Source) {

        this.mId = iId;
        this.mItemId = itemId;
        this.mUserId = userId;
        this.mVoteNum = voteNum;
        this.strText = Text;
        this.strDate = Date;
        this.strSource = Source;
    }

    public String getText() {
        return strText;
    }
    public void setText(String strText) {
        this.strText = strText;
    }

    public String getDate() {
        return strDate;
    }
    public void setDate(String strDate) {
        this.strDate = strDate;
    }

     public String getSource() {
        return strSource;
    }
    public void setSource(String strSource) {
        this.strSource = strSource;
    }

    public long getId() {
        return mId;
    }

    public long getItemId() {
        return mItemId;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getVoteNum() {
        return mVoteNum;
    }

    public void setId(long iId) {

        this.mId = iId;
    }

    public void setItemId(long Id) {
        this.mItemId = Id;
    }

    public void setUserId(String UserId) {
        this.mUserId = UserId;
    }

    public void setVoteNum(int VoteNum) {
        this.mVoteNum = VoteNum;
    }

}
