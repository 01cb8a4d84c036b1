/*
 * Holds one message: a page id, a payload, an event code and a command byte that setPacket takes
 * from the payload, so two packets can be matched as a command and its acknowledgement.
 */
package gardadex.skinanalyzer;

public class Packet{
    int    mPageId;
    byte   mCmd;
    byte[] mBuffer;
    int    mEvent;
    boolean mCheckAck;

    Packet(){

    }

    Packet(int pageId, byte[] buffer, int event){
        setPacket(pageId, buffer, event);
    }


    boolean checkAck(Packet packet){

        if(mPageId == packet.mPageId  && mCmd == packet.mCmd)
            return true;

        return false;

    }

    void setPacket(int pageId, byte[] buffer,int event){
        mPageId = pageId;
        mBuffer = buffer;
        mEvent  = event;

        if(mBuffer != null ){
            // The command byte is at index 2 for payloads starting with '!' and at index 1
            // otherwise, so the payload needs three or two bytes.
            if(mBuffer[0] == '!')
                mCmd = mBuffer[2];
            else
                mCmd = mBuffer[1];

        }

    }

}
