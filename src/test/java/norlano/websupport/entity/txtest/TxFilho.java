package norlano.websupport.entity.txtest;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Entidade de teste com chave estrangeira para {@link TxPai}.
 */
@Entity
public class TxFilho {

    @Id
    public Integer id;

    @ManyToOne(optional = false)
    public TxPai pai;

}
