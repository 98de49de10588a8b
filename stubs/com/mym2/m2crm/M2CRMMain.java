/*
 * Stand-in for the program that a finished update starts (JExpressUpdater.m2RunProgram).
 * It is not the real program: it writes one line naming itself and its arguments to
 * m2crm.log in its working directory, and ends.
 */
package com.mym2.m2crm;

import java.io.FileWriter;
import java.io.IOException;

public class M2CRMMain {

    public static void main(String[] args) throws IOException {
        StringBuilder line = new StringBuilder("M2CRMMain started with " + args.length + " arguments:");
        for (String arg : args) {
            line.append(" \"").append(arg).append('"');
        }
        FileWriter writer = new FileWriter("m2crm.log", true);
        writer.write(line + System.lineSeparator());
        writer.close();
    }
}
