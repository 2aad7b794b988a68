/* Funções das páginas do exemplo. */

/* Aceita só dígitos no campo (onkeypress do ws:inputNumber sem casas). */
function soNumero(event) {
	var tecla = event.which || event.keyCode;
	if (tecla >= 32 && (tecla < 48 || tecla > 57)) {
		event.preventDefault();
	}
}
