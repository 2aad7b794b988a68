package norlano.websupport.entity.txtest;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Entidade de teste referenciada por {@link TxFilho}.
 */
@Entity
public class TxPai {

    @Id
    public Integer id;

}
