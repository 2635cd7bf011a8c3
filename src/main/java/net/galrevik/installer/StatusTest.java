/*
 * Loops forever, printing the current time in milliseconds and Installer.getVersionNumber every
 * 1.5 seconds, printing any exception and continuing the loop.
 */
package net.galrevik.installer;

public class StatusTest {

    public static void main(String[] args) {
        while (true){
            try {
                System.out.println(System.currentTimeMillis() + "> " + Installer.getVersionNumber());
                Thread.sleep(1500);
            }catch (Exception e){e.printStackTrace();}
        }
    }

}
