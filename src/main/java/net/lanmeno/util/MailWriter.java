package net.lanmeno.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Composes one report mail from JavaMail properties (mail.smtp.host, mail.smtp.port, mail.from,
 * mail.to, mail.subject, and mail.username with mail.password when mail.smtp.auth is true): the
 * appended text is the body, and each setAttachment(key) attaches the text of property key as a
 * file named by property key.filename.
 */
public class MailWriter {
	private final Properties properties;
	private final StringBuilder body = new StringBuilder();
	private MimeMessage message;
	private MimeMultipart parts;

	public MailWriter(Properties properties) {
		this.properties = properties;
	}

	public Properties properties() {
		return properties;
	}

	public void append(String text) {
		body.append(text);
	}

	public void init() throws MessagingException {
		message = new MimeMessage(Session.getInstance(properties));
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(properties.getProperty("mail.to")));
		message.setSubject(properties.getProperty("mail.subject"));
		parts = new MimeMultipart();
	}

	public void setAttachment(String key) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setText(properties.getProperty(key, ""));
		part.setFileName(properties.getProperty(key + ".filename"));
		parts.addBodyPart(part);
	}

	/** Sends the body and the attachments. */
	public void close() throws MessagingException {
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body.toString());
		parts.addBodyPart(text, 0);
		message.setContent(parts);
		if (Boolean.parseBoolean(properties.getProperty("mail.smtp.auth"))) {
			Transport.send(message, properties.getProperty("mail.username"), properties.getProperty("mail.password"));
		} else {
			Transport.send(message);
		}
	}

	public void reset() {
		body.setLength(0);
		message = null;
		parts = null;
	}
}
