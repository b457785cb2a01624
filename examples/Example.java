import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mov.rrivero.msg.Msg;

// A client sends a TLogin and a TList, a server reads them and answers each one with a reply
// built from the request, and the client reads the replies back. One in-memory stream stands for
// each direction of the connection.
public class Example {
	public static void main(String[] args) throws IOException {
		ByteArrayOutputStream toServer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(toServer);
		new Msg.TLogin("ana@example.org", "secret").writeTo(out);
		new Msg.TList().writeTo(out);

		DataInputStream serverIn = new DataInputStream(new ByteArrayInputStream(toServer.toByteArray()));
		ByteArrayOutputStream toClient = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream(toClient);
		Msg login = Msg.readMsg(serverIn);
		System.out.println("server got " + login);
		new Msg.RLogin(login, "welcome").writeTo(reply);
		Msg list = Msg.readMsg(serverIn);
		System.out.println("server got " + list);
		long now = System.currentTimeMillis() * 1000000L;
		new Msg.RList(list, new String[] {"notes.txt", "photo.jpg"}, new int[] {120, 48213},
			new long[] {now, now - 3600000000000L}).writeTo(reply);

		DataInputStream clientIn = new DataInputStream(new ByteArrayInputStream(toClient.toByteArray()));
		System.out.println("client got " + Msg.readMsg(clientIn));
		Msg.RList files = (Msg.RList) Msg.readMsg(clientIn);
		System.out.println("client got " + files);
		for (String line : files.getList()) {
			System.out.println("  " + line);
		}
	}
}
