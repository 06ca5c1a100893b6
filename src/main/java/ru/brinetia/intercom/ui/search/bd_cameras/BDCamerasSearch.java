/*
 * Builds the Base64-encoded request content for a camera search. A fixed body is XOR-ed with 0xff,
 * the fixed header is placed in front and one 0xff byte is added at the end.
 */
package ru.brinetia.intercom.ui.search.bd_cameras;

import android.util.Base64;

public class BDCamerasSearch {
    private int[] header;

    public BDCamerasSearch() {
        if(header == null)
            header = new int[] {0xbb, 0x86, 0x91, 0x9e, 0xbc, 0x90, 0x93, 0x90, 0x8d, 0xd3};
    }

    /**
     * The seven-byte body gives 10 + 7 + 1 = 18 bytes before Base64. BDCamerasMapper undoes the
     * same XOR with 0xff on replies. On any exception this returns null.
     */
    public byte[] createRequestContent(){
        try {
            String body = "00,????";
            byte[] bodyBytes = body.getBytes();
            int length = bodyBytes.length;

            int[] newBody = new int[length];
            for(int i = 0; i < length; i++){
                newBody[i] = 0xff ^ bodyBytes[i];
            }

            int finalRequestLength = header.length + length +1;
            int[] finalRequest = new int[finalRequestLength];
            System.arraycopy(header, 0, finalRequest, 0, header.length);
            System.arraycopy(newBody, 0, finalRequest, header.length, length);
            // The trailing 0xff is a XOR-ed zero byte. It matches the zero bytes that the mapper
            // strips from decoded bodies.
            finalRequest[finalRequest.length - 1] = 0xff;

            byte[] result = new byte[finalRequest.length];
            for(int i = 0; i < finalRequest.length; i++){
                result[i] = (byte) finalRequest[i];
            }

            return Base64.encode(result, Base64.DEFAULT);

        } catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
