/*
 * Callback contract with one method per share destination; SharePanel and ShareTipPanel call at
 * most one of these per handled click, chosen by the clicked item's ShareStrategy.
 */
package app.share;

public interface ShareActionListener {


    void onFacebookShare();


    void onIboneShare();


    void onWhatsappShare();


    void onWxCircleShare();


    void onSinaShare();


    void onInstagramShare();


    void onQzoneShare();


    void onLineShare();


    void onMoreShare();


    void onWxFriendShare();


    void onMessengerShare();


    void onMeipaiShare();


    void onQqFriendShare();


    void onTiktokShare();


    void onInstagramStoryShare();


    void onMtAlbumShare();
}
