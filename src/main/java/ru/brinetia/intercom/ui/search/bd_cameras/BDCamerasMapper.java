package ru.brinetia.intercom.ui.search.bd_cameras;

import android.util.Base64;
import android.util.Log;

public class BDCamerasMapper {

    private static final int HEADER_LENGTH = 10;

    public BDCameraStruct parseRecievedBytes(byte[] data){

        try {
            byte[] content = Base64.decode(data, Base64.DEFAULT);

            int headerPosition = findHeaderPos(content);
            if(headerPosition > -1){
                byte[] body = decodeBody(content, headerPosition);
                String resultString = new String(body)
                        .replaceAll("\u0000", "");

                String[] parsedString = resultString.split(",");

                // DEBUG
                for(int i = 0; i < parsedString.length; i++){
                    Log.d("mylogi", "parsedString [" + i + "] " + parsedString[i]);
                }
                Log.d("mylogi", "============================");

                if(parsedString[0].equals("01")){

                    return createBDCameraStructFromStrings(parsedString);

                }
            }
        } catch(Exception e){

        }

        return null;
    }

    private BDCameraStruct createBDCameraStructFromStrings(String[] strings){
        BDCameraStruct result = new BDCameraStruct();

        String model = strings[1];
        String name = strings[2];
        String ip = strings[4];
        int port = 0;
        try {
             port = Integer.parseInt(strings[5].trim().replace(" ", ""));
        } catch(NumberFormatException e){
            e.printStackTrace();
        }
        String mask = strings[6];
        String gateway = strings[7];
        String dns = strings[8];
        String mac = strings[9];
        int channels = -1;
        if(strings.length > 12) {
            try {
                channels = Integer.parseInt(strings[12]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        result.setPort(port);
        result.setModel(model);
        result.setName(name);
        result.setIp(ip);
        result.setMask(mask);
        result.setGateway(gateway);
        result.setDns(dns);
        result.setMac(mac);
        result.setChannels(channels);

        return result;
    }

    // finding header in message.
    // if exists return pos, if not exists return -1
    private int findHeaderPos(byte[] content){
        byte[] header = new byte[] {(byte) 0xbb, (byte) 0x86, (byte) 0x91, (byte) 0x9e,
                (byte) 0xbc, (byte) 0x90, (byte) 0x93, (byte) 0x90,
                (byte) 0x8d, (byte) 0xd3};

        for(int i = 0; i < content.length; i++){
            if(content[i] == header[0])
                if((i + HEADER_LENGTH - 1) < content.length)
                    if(content[i + HEADER_LENGTH - 1] == header[HEADER_LENGTH - 1])
                        return i;
        }

        return -1;
    }

    private byte[] decodeBody(byte[] content, int startPosition){

        int receivedMessageBodyLength = content.length - startPosition - HEADER_LENGTH;
        int[] preResult = new int[receivedMessageBodyLength];
        for(int i = 0; i < receivedMessageBodyLength; i++){
            preResult[i] = (0xff ^ content[startPosition + HEADER_LENGTH + i]);
        }

        byte[] result = new byte[receivedMessageBodyLength];
        for(int i = 0; i < receivedMessageBodyLength; i++)
            result[i] = (byte) preResult[i];

        return result;
    }
}
