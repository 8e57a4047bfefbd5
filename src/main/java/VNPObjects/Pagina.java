package VNPObjects;

/**
 * A page of an edition. Only its number is kept: the URLs of its files come from the settings.
 */
public class Pagina {

    private final int numero;

    public Pagina(Edizione edizione, int numero, String titolo, String thumbUrl, String pdfUrl) {
        this.numero = numero;
    }

    public int getNumero() {
        return numero;
    }
}
