/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package st.ata.mc.exim.mail.smtp;

interface SMTPConstants
{
}
