/*
 * Prints the name of each port that javax.comm reports, between begin and end banner lines, and
 * prints the stack trace of any exception.
 */
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

public class Test {
	
	public static void main(String[] args) {
		try{
			System.out.println("-----------------All Ports BEGIN----------------");
			Enumeration<?> enm = CommPortIdentifier.getPortIdentifiers();
			while(enm.hasMoreElements()){
				CommPortIdentifier cpi=(CommPortIdentifier)enm.nextElement();
				System.out.println("PORT: "+cpi.getName());
			}
			System.out.println("-----------------All Ports END------------------");
		}catch(Exception e){e.printStackTrace();}
	}
	
}
